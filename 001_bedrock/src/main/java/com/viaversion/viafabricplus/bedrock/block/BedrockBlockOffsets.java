package com.viaversion.viafabricplus.bedrock.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.Vec3;

/**
 * Bedrock's random block offsets. Each column gets a position hash whose low nibbles pick the
 * horizontal offset (up to a quarter block each way) and, for XYZ blocks, a downward offset of up
 * to 0.2. Bedrock hashes the block's height as well, so stacked plants do not line up, and a
 * bamboo stalk of age 1 is drawn centred.
 */
public final class BedrockBlockOffsets {
    private static final float MAX_HORIZONTAL = 0.25F;
    private static final float MAX_VERTICAL = 0.2F;

    private BedrockBlockOffsets() {
    }

    public static Vec3 offset(final BlockPos pos, final BlockBehaviour.OffsetType type, final boolean bamboo, final boolean bambooAge1) {
        if (type == BlockBehaviour.OffsetType.NONE || bamboo && bambooAge1) return Vec3.ZERO;
        // Bamboo keeps one offset for its whole column; other blocks hash their height too.
        final long seed = seed(pos.getX(), bamboo ? 0 : pos.getY(), pos.getZ());
        final float x = ((seed & 15L) / 15.0F - 0.5F) * 0.5F;
        final float z = ((seed >> 8 & 15L) / 15.0F - 0.5F) * 0.5F;
        final float y = type == BlockBehaviour.OffsetType.XYZ ? ((seed >> 4 & 15L) / 15.0F - 1.0F) * MAX_VERTICAL : 0.0F;
        return new Vec3(
            Math.clamp(x, -MAX_HORIZONTAL, MAX_HORIZONTAL),
            y,
            Math.clamp(z, -MAX_HORIZONTAL, MAX_HORIZONTAL)
        );
    }

    private static long seed(final int x, final int y, final int z) {
        long seed = (long) (x * 3129871) ^ (long) z * 116129781L ^ (long) y;
        seed = seed * seed * 42317861L + seed * 11L;
        return seed >> 16;
    }
}
