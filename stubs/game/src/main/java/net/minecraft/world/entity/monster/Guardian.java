// Stand-in for the game's class net.minecraft.world.entity.monster.Guardian.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Guardian extends Mob {
    private Entity activeAttackTarget;

    public Guardian(final EntityType<? extends Guardian> type, final Level level) {
        super(type, level);
    }

    /**
     * Always null here, unlike the game's synced target.
     */
    public Entity getActiveAttackTarget() {
        return this.activeAttackTarget;
    }
}
