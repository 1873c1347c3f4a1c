// Stand-in for the game's class net.minecraft.world.entity.boss.wither.WitherBoss.
package net.minecraft.world.entity.boss.wither;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class WitherBoss extends Mob {
    private final float[] xRotHeads = new float[2];
    private final float[] yRotHeads = new float[2];

    public WitherBoss(final EntityType<? extends WitherBoss> type, final Level level) {
        super(type, level);
    }

    public float[] getHeadXRots() {
        return this.xRotHeads;
    }

    public float[] getHeadYRots() {
        return this.yRotHeads;
    }
}
