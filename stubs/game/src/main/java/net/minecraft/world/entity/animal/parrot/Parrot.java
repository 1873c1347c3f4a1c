// Stand-in for the game's class net.minecraft.world.entity.animal.parrot.Parrot.
package net.minecraft.world.entity.animal.parrot;

import net.minecraft.world.entity.AgeableMob;

public class Parrot extends AgeableMob {

}
