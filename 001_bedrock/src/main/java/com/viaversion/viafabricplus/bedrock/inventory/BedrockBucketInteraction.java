package com.viaversion.viafabricplus.bedrock.inventory;

import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Finds the fluid source an empty bucket collects on Bedrock: the first block or source fluid
 * along the view ray, kept only when it holds a source.
 */
public final class BedrockBucketInteraction {

    private BedrockBucketInteraction() {
    }

    /**
     * Null when the ray meets nothing or first meets a block without a fluid source.
     */
    public static BlockHitResult sourceHit(final Level level, final Vec3 from, final Vec3 to, final CollisionContext context) {
        final BlockHitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.OUTLINE, ClipContext.Fluid.SOURCE_ONLY, context));
        return hit.getType() == HitResult.Type.BLOCK && level.getFluidState(hit.getBlockPos()).isSource() ? hit : null;
    }
}
