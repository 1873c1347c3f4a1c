// Stand-in for the game's class net.minecraft.world.level.BlockCollisions.
package net.minecraft.world.level;

public class BlockCollisions {

}
