// Stand-in for the game's record net.minecraft.world.item.alchemy.PotionContents.
package net.minecraft.world.item.alchemy;

public record PotionContents() {

}
