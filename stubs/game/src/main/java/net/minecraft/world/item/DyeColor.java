// Stand-in for the game's enum net.minecraft.world.item.DyeColor.
package net.minecraft.world.item;

public enum DyeColor {
    ;
}
