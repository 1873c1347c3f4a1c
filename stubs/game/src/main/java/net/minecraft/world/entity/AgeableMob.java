// Stand-in for the game's class net.minecraft.world.entity.AgeableMob.
package net.minecraft.world.entity;

public class AgeableMob extends LivingEntity {

}
