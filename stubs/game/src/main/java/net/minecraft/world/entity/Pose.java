// Stand-in for the game's enum net.minecraft.world.entity.Pose.
package net.minecraft.world.entity;

public enum Pose {
    ;
}
