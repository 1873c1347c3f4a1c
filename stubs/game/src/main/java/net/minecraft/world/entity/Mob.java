// Stand-in for the game's class net.minecraft.world.entity.Mob (plain).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    public Mob(final EntityType<? extends Mob> type, final Level level) {
        super(type, level);
    }
}
