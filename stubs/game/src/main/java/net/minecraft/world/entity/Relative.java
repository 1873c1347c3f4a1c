// Stand-in for the game's enum net.minecraft.world.entity.Relative.
package net.minecraft.world.entity;

public enum Relative {
    ;
}
