package com.viaversion.viafabricplus.bedrock.render.fog;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockAndLightGetter;
import net.minecraft.world.level.LightLayer;

import org.joml.Vector3f;

/** A smoothed underwater vision estimate from sky light, used to brighten submerged fog colour. */
final class UnderwaterLight {
    private static final int DARKEN_SKY_GATE = 1;
    private static final float DARKEN_PER_LEVEL = -13.0F;
    private static final float DARKEN_SCALE = 0.55F;

    private float smoothed;
    private float vision;

    void reset() {
        smoothed = 0.0F;
        vision = 0.0F;
    }

    /** Samples the sky light at {@code camera}. */
    void advance(final BlockAndLightGetter level, final BlockPos camera, final int submersionDepth) {
        advance(level.getBrightness(LightLayer.SKY, camera), submersionDepth);
    }

    void advance(final int skyLight, final int submersionDepth) {
        // Floored sky light, dimmed above the gate, then smoothed twice.
        float sample = Math.max(skyLight, 2.0F);
        if (submersionDepth > DARKEN_SKY_GATE) {
            // DARKEN_PER_LEVEL is negative, so this multiplies by 1 - (depth + 1) / 13. At depth 2
            // that is 1 - 3/13, about 0.77.
            sample *= (submersionDepth + 1.0F) / DARKEN_PER_LEVEL + 1.0F;
        }

        // First smoothing pass: 10% new sample, 90% history.
        smoothed = sample * 0.1F + smoothed * 0.9F;
        // vision eases toward sky light over 15, so full sky light of 15 drives it toward 1.
        vision += (smoothed / 15.0F - vision) * 0.167446F;
    }

    float vision() {
        return vision;
    }

    /** Brightens the submerged fog colour: normalised toward its max channel, lifted by {@code vision} and the scale, clamped to [0,1]. */
    Vector3f brighten(final Vector3f baseColor) {
        // The 1/255 floor keeps 1 / max finite for a black colour.
        final float max = Math.max(Math.max(Math.max(baseColor.y, baseColor.x), baseColor.z), 1.0F / 255.0F);
        // With max 0.5, vision 1: (2 - 1) * 1 * 0.55 + 1 = 1.55, so a 0.5 channel becomes 0.775.
        final float exponent = (1.0F / max - 1.0F) * vision * DARKEN_SCALE + 1.0F;

        return baseColor.set(
            Mth.clamp(baseColor.x * exponent, 0.0F, 1.0F),
            Mth.clamp(baseColor.y * exponent, 0.0F, 1.0F),
            Mth.clamp(baseColor.z * exponent, 0.0F, 1.0F)
        );
    }
}
