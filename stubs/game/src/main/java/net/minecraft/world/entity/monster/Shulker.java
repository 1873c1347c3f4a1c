// Stand-in for the game's class net.minecraft.world.entity.monster.Shulker.
package net.minecraft.world.entity.monster;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Shulker extends Mob {
    private Direction attachFace = Direction.DOWN;
    private float currentPeekAmountO;
    private float currentPeekAmount;

    public Shulker(final EntityType<? extends Shulker> type, final Level level) {
        super(type, level);
    }

    /**
     * Always DOWN here; game shulkers can attach to any face.
     */
    public Direction getAttachFace() {
        return this.attachFace;
    }

    public float getClientPeekAmount(final float partialTick) {
        return this.currentPeekAmountO + (this.currentPeekAmount - this.currentPeekAmountO) * partialTick;
    }
}
