// Stand-in for the game's class net.minecraft.world.entity.EntityType.
package net.minecraft.world.entity;

public class EntityType<T> {

}
