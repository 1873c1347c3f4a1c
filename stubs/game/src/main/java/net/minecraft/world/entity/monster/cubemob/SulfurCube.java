// Stand-in for the game's class net.minecraft.world.entity.monster.cubemob.SulfurCube.
package net.minecraft.world.entity.monster.cubemob;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SulfurCube extends AbstractCubeMob {
    private int fuse = -1;

    public SulfurCube(final EntityType<? extends SulfurCube> type, final Level level) {
        super(type, level);
    }

    public boolean isPrimed() {
        return this.fuse >= 0;
    }

    public int getFuse() {
        return this.fuse;
    }

    public void setFuse(final int fuse) {
        this.fuse = fuse;
    }
}
