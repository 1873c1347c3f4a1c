// Stand-in for the game's record net.minecraft.world.level.block.entity.BannerPatternLayers.
package net.minecraft.world.level.block.entity;

public record BannerPatternLayers() {

}
