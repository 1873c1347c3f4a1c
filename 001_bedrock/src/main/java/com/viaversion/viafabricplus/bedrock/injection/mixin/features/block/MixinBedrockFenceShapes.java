/*
 * Swaps the collision and outline shapes of cross-collision blocks when BedrockFenceShapes.current
 * reports fence geometry for the block state. Both hooks run the same lookup and differ only in
 * which shape they build. When no geometry is found, the game's computed shape is returned as it
 * came.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.block;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.viaversion.viafabricplus.bedrock.block.BedrockFenceShapes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.draberia.viabedrock.api.model.BedrockFenceGeometry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Fences inherit their shapes from CrossCollisionBlock; on Bedrock a fence collides and is
 * outlined with Bedrock's fence geometry. Every other cross-collision block keeps Java's shapes.
 */
@Mixin(CrossCollisionBlock.class)
public abstract class MixinBedrockFenceShapes {

    @ModifyReturnValue(method = "getCollisionShape", at = @At("RETURN"))
    private VoxelShape bedrockFenceCollision(final VoxelShape shape, final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        // A null result means this state has no Bedrock fence geometry, so the vanilla shape
        // passes through untouched.
        final BedrockFenceGeometry geometry = BedrockFenceShapes.current(state);
        // The replacement is built from the geometry and the block position; the vanilla shape is
        // discarded.
        return geometry == null ? shape : BedrockFenceShapes.collision(geometry, pos);
    }

    @ModifyReturnValue(method = "getShape", at = @At("RETURN"))
    private VoxelShape bedrockFenceOutline(final VoxelShape shape, final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        // The outline uses the same lookup as the collision shape, so a fence is either
        // Bedrock-shaped for both or for neither.
        final BedrockFenceGeometry geometry = BedrockFenceShapes.current(state);
        return geometry == null ? shape : BedrockFenceShapes.outline(geometry, pos);
    }

}
