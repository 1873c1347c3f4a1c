/*
 * Smooths an eye height across ticks and interpolates it between frames.
 */
package com.viaversion.viafabricplus.bedrock.render;

import net.minecraft.util.Mth;

final class NativePickingEye {
    private float previous;
    private float current;

    void reset(final float eye) {
        previous = eye;
        current = eye;
    }

    void tick(final float poseEye) {
        previous = current;
        // Moves halfway toward the target each tick: from 1.0 toward 1.6 gives 1.3.
        current += (poseEye - current) * 0.5f;
    }

    float height(final float tickProgress) {
        return Mth.lerp(tickProgress, previous, current);
    }
}
