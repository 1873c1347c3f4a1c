// Stand-in for the game's class net.minecraft.world.entity.boss.enderdragon.EndCrystal.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class EndCrystal extends Entity {
    private BlockPos beamTarget;
    private boolean showsBottom = true;

    public EndCrystal(final EntityType<? extends EndCrystal> type, final Level level) {
        super(type, level);
    }

    /**
     * Always null here; the game can set beam targets.
     */
    public BlockPos getBeamTarget() {
        return this.beamTarget;
    }

    public boolean showsBottom() {
        return this.showsBottom;
    }
}
