// Stand-in for the game's class net.minecraft.world.entity.Avatar.
package net.minecraft.world.entity;

public class Avatar extends LivingEntity {

}
