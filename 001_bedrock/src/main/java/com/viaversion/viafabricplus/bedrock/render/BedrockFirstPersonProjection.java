package com.viaversion.viafabricplus.bedrock.render;

/**
 * The field of view of the native first-person body: Bedrock's 70 degrees, narrowed to 60 under
 * water, and opening from 60 to 84 degrees over the first 120 ticks of death, when field-of-view
 * effects are on.
 */
final class BedrockFirstPersonProjection {
    private static final float BASE = 70.0F;

    private BedrockFirstPersonProjection() {
    }

    static float fieldOfView(final boolean fovEffects, final boolean underwater, final boolean alive, final int deathTime,
                             final float partialTick) {
        if (!fovEffects) return BASE;
        if (!alive) {
            final float progress = Math.clamp((deathTime + partialTick) / 120.0F, 0.0F, 1.0F);
            return (0.4F * (float) Math.sin(progress * Math.PI / 2.0) + 1.0F) * 60.0F;
        }
        return underwater ? BASE * 6.0F / 7.0F : BASE;
    }
}
