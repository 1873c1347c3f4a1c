// Stand-in for the game's class net.minecraft.world.entity.monster.cubemob.AbstractCubeMob.
package net.minecraft.world.entity.monster.cubemob;

import net.minecraft.world.entity.LivingEntity;

public class AbstractCubeMob extends LivingEntity {

}
