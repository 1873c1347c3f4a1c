// Stand-in for the game's class net.minecraft.world.entity.monster.Creeper.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Creeper extends Mob {
    private int oldSwell;
    private int swell;
    private int swellDir = -1;

    public Creeper(final EntityType<? extends Creeper> type, final Level level) {
        super(type, level);
    }

    public int getSwellDir() {
        return this.swellDir;
    }

    public float getSwelling(final float partialTick) {
        // This divides by a fixed 28, while the game divides by the fuse length less 2.
        return (this.oldSwell + (this.swell - this.oldSwell) * partialTick) / 28.0F;
    }
}
