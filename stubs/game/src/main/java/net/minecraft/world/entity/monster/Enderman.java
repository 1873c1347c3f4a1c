// Stand-in for the game's class net.minecraft.world.entity.monster.Enderman.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class Enderman extends Mob {
    private BlockState carriedBlock;

    public Enderman(final EntityType<? extends Enderman> type, final Level level) {
        super(type, level);
    }

    /**
     * Always null here; game endermen may carry blocks.
     */
    public BlockState getCarriedBlock() {
        return this.carriedBlock;
    }
}
