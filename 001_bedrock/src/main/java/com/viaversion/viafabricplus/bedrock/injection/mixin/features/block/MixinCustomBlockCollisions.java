/*
 * Changes how BlockCollisions walks the cells around a box. Each time Cursor3D reports the type of
 * the next cell, a non-zero type is rewritten to 0 if the cell holds a block with extended custom
 * collisions. The predicate from BedrockCustomBlocks is looked up at most once per BlockCollisions
 * instance and kept in two added fields.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.block;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.viaversion.viafabricplus.bedrock.block.BedrockCustomBlocks;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Cursor3D;
import net.minecraft.world.level.BlockCollisions;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(BlockCollisions.class)
public abstract class MixinCustomBlockCollisions {
    @Shadow @Final private Cursor3D cursor;
    @Shadow @Final private BlockPos.MutableBlockPos pos;

    /**
     * Becomes true after the first lookup, even if that lookup returned null, so a null result is
     * not requested again for this iterator.
     */
    @Unique
    private boolean viaFabricPlusBedrock$resolved;
    @Unique
    private Predicate<BlockState> viaFabricPlusBedrock$extendedCollisions;

    @Shadow
    private BlockGetter getChunk(final int x, final int z) {
        throw new AssertionError();
    }

    /**
     * Treats boundary positions holding blocks with extended custom collisions as interior ones,
     * so their collision shapes are always checked.
     */
    @ModifyExpressionValue(method = "computeNext", at = @At(value = "INVOKE", target = "Lnet/minecraft/core/Cursor3D;getNextType()I"))
    private int customCollisionBoundary(final int original) {
        // Type 0 already means the cell's shape is checked, so no block lookup is needed.
        if (original == 0) {
            return original;
        }

        if (!viaFabricPlusBedrock$resolved) {
            viaFabricPlusBedrock$extendedCollisions = BedrockCustomBlocks.extendedCollisions();
            viaFabricPlusBedrock$resolved = true;
        }

        final Predicate<BlockState> extended = viaFabricPlusBedrock$extendedCollisions;
        // Null means no extended collisions are known, so every type passes through unchanged.
        if (extended == null) {
            return original;
        }

        // With no chunk available at this column, the block cannot be read, so the original type
        // is kept.
        final BlockGetter chunk = this.getChunk(cursor.nextX(), cursor.nextZ());
        if (chunk == null) {
            return original;
        }

        // After getNextType, the cursor's next coordinates name the cell whose type was just
        // reported. The iterator's own mutable position is reused to read that cell without
        // allocating.
        pos.set(cursor.nextX(), cursor.nextY(), cursor.nextZ());
        return extended.test(chunk.getBlockState(pos)) ? 0 : original;
    }
}
