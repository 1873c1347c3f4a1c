// Stand-in for the game's class net.minecraft.world.entity.animal.sheep.Sheep.
package net.minecraft.world.entity.animal.sheep;

import net.minecraft.world.entity.AgeableMob;

public class Sheep extends AgeableMob {

}
