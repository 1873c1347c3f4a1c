// Stand-in for the game's record net.minecraft.world.level.block.entity.BannerPattern.
package net.minecraft.world.level.block.entity;

public record BannerPattern() {

}
