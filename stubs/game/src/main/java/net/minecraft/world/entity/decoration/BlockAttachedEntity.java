// Stand-in for the game's class net.minecraft.world.entity.decoration.BlockAttachedEntity.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.Entity;

public class BlockAttachedEntity extends Entity {

}
