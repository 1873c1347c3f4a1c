// Stand-in for the game's record net.minecraft.world.item.equipment.Equippable.
package net.minecraft.world.item.equipment;

public record Equippable() {

}
