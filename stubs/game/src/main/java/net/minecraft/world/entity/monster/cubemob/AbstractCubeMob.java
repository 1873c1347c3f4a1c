// Stand-in for the game's class net.minecraft.world.entity.monster.cubemob.AbstractCubeMob.
package net.minecraft.world.entity.monster.cubemob;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public abstract class AbstractCubeMob extends Mob {
    public float squish;
    public float oSquish;

    protected AbstractCubeMob(final EntityType<? extends AbstractCubeMob> type, final Level level) {
        super(type, level);
    }
}
