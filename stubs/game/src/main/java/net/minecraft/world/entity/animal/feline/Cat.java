// Stand-in for the game's class net.minecraft.world.entity.animal.feline.Cat.
package net.minecraft.world.entity.animal.feline;

import net.minecraft.world.entity.AgeableMob;

public class Cat extends AgeableMob {

}
