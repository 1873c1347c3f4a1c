// Stand-in for the game's class net.minecraft.world.entity.EntitySelector.
package net.minecraft.world.entity;

public class EntitySelector {

}
