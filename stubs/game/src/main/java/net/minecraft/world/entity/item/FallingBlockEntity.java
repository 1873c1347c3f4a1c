// Stand-in for the game's class net.minecraft.world.entity.item.FallingBlockEntity.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class FallingBlockEntity extends Entity {
    /**
     * This starts as null here, while the game starts a falling block as sand.
     */
    private BlockState blockState;

    public FallingBlockEntity(final EntityType<? extends FallingBlockEntity> type, final Level level) {
        super(type, level);
    }

    public BlockState getBlockState() {
        return this.blockState;
    }

    public void setBlockState(final BlockState blockState) {
        this.blockState = blockState;
    }
}
