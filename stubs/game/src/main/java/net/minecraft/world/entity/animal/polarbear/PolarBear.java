// Stand-in for the game's class net.minecraft.world.entity.animal.polarbear.PolarBear.
package net.minecraft.world.entity.animal.polarbear;

import net.minecraft.world.entity.AgeableMob;

public class PolarBear extends AgeableMob {

}
