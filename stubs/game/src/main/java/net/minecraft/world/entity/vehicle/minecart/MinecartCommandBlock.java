// Stand-in for the game's class net.minecraft.world.entity.vehicle.minecart.MinecartCommandBlock.
package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.world.entity.Entity;

public class MinecartCommandBlock extends Entity {

}
