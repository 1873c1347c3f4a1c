// Stand-in for the game's class net.minecraft.world.entity.animal.nautilus.AbstractNautilus.
package net.minecraft.world.entity.animal.nautilus;

import net.minecraft.world.entity.AgeableMob;

public class AbstractNautilus extends AgeableMob {

}
