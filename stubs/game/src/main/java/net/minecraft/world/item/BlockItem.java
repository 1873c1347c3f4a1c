// Stand-in for the game's class net.minecraft.world.item.BlockItem.
package net.minecraft.world.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(final Block block, final Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block getBlock() {
        return this.block;
    }

    public InteractionResult place(final BlockPlaceContext context) {
        if (!context.canPlace()) return InteractionResult.FAIL;
        final BlockState state = this.getPlacementState(context);
        if (!context.getLevel().setBlock(context.getClickedPos(), state, 11)) return InteractionResult.FAIL;
        // This stub shrinks the stack even for a creative player, unlike the game, and plays no
        // sound or game event.
        context.getItemInHand().shrink(1);
        return InteractionResult.SUCCESS;
    }

    protected BlockState getPlacementState(final BlockPlaceContext context) {
        return this.block.defaultBlockState();
    }
}
