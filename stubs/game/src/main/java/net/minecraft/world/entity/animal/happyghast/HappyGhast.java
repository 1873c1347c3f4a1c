// Stand-in for the game's class net.minecraft.world.entity.animal.happyghast.HappyGhast.
package net.minecraft.world.entity.animal.happyghast;

import net.minecraft.world.entity.AgeableMob;

public class HappyGhast extends AgeableMob {

}
