// Stand-in for the game's class net.minecraft.world.entity.monster.Guardian.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.LivingEntity;

public class Guardian extends LivingEntity {

}
