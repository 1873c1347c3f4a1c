// Stand-in for the game's class net.minecraft.world.entity.decoration.painting.Painting.
package net.minecraft.world.entity.decoration.painting;

import net.minecraft.world.entity.decoration.BlockAttachedEntity;

public class Painting extends BlockAttachedEntity {

}
