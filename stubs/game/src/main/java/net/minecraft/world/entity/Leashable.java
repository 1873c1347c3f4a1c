// Stand-in for the game's interface net.minecraft.world.entity.Leashable.
package net.minecraft.world.entity;

public interface Leashable {
    Entity getLeashHolder();
}
