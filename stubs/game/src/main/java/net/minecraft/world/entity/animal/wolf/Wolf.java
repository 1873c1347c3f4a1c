// Stand-in for the game's class net.minecraft.world.entity.animal.wolf.Wolf.
package net.minecraft.world.entity.animal.wolf;

import net.minecraft.world.entity.AgeableMob;

public class Wolf extends AgeableMob {

}
