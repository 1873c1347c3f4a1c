// Stand-in for the game's class net.minecraft.world.entity.Entity.
package net.minecraft.world.entity;

public class Entity {

}
