// Stand-in for the game's record net.minecraft.world.item.component.UseEffects.
package net.minecraft.world.item.component;

public record UseEffects() {

}
