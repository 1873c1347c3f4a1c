// Stand-in for the game's record net.minecraft.world.item.component.Consumable.
package net.minecraft.world.item.component;

public record Consumable() {

}
