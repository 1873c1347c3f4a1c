package com.viaversion.viafabricplus.bedrock.render.light;

import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.phys.AABB;

/**
 * Samples actor light just above the top of the bounding box and, when it lies
 * in a different block row, at the feet, keeping the brighter value per channel.
 */
public final class BedrockActorLight {
    private static final double TOP_OFFSET = 0.01F;

    private BedrockActorLight() {
    }

    public static int packedLight(final double x, final double z, final AABB bounds,
            final ToIntFunction<BlockPos> block, final ToIntFunction<BlockPos> sky) {
        // Sampling 0.01 above maxY puts a box that ends exactly on a block boundary into the block
        // above. For example, a maxY of 65.0 samples row 65, not the row it fills.
        final BlockPos top = BlockPos.containing(x, bounds.maxY + TOP_OFFSET, z);
        final BlockPos feet = BlockPos.containing(x, bounds.minY, z);
        int blockLight = block.applyAsInt(top);
        int skyLight = sky.applyAsInt(top);
        // When both samples fall in the same row they hit the same block, so the second lookup is
        // skipped.
        if (feet.getY() != top.getY()) {
            blockLight = Math.max(blockLight, block.applyAsInt(feet));
            skyLight = Math.max(skyLight, sky.applyAsInt(feet));
        }
        return LightCoordsUtil.pack(blockLight, skyLight);
    }
}
