// Stand-in for the game's enum net.minecraft.world.level.block.SupportType.
package net.minecraft.world.level.block;

public enum SupportType {
    ;
}
