// Stand-in for the game's class net.minecraft.world.entity.item.PrimedTnt.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class PrimedTnt extends Entity {
    private int fuse = 80;

    public PrimedTnt(final EntityType<? extends PrimedTnt> type, final Level level) {
        super(type, level);
    }

    public int getFuse() {
        return this.fuse;
    }

    public void setFuse(final int fuse) {
        this.fuse = fuse;
    }
}
