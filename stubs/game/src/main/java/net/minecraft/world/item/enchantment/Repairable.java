// Stand-in for the game's record net.minecraft.world.item.enchantment.Repairable.
package net.minecraft.world.item.enchantment;

public record Repairable() {

}
