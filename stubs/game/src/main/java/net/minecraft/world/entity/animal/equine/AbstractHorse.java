// Stand-in for the game's class net.minecraft.world.entity.animal.equine.AbstractHorse.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.world.entity.AgeableMob;

public class AbstractHorse extends AgeableMob {

}
