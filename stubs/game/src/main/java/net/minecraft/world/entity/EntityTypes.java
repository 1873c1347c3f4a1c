// Stand-in for the game's class net.minecraft.world.entity.EntityTypes.
package net.minecraft.world.entity;

public class EntityTypes {

}
