package com.viaversion.viafabricplus.bedrock.render.fog;

import net.minecraft.util.Mth;

/**
 * Eases the factor applied to a fog inside a medium by 0.1 of the remaining distance per tick.
 *
 * <p><b>Factor.</b> 1 outside the medium, 1 in the End, {@code 0.5 + 0.5 * clientTime} inside.</p>
 */
final class SubmergedDim {
    private float current = 1.0F;
    private float previous = 1.0F;

    void reset() {
        current = 1.0F;
        previous = 1.0F;
    }

    void tick(final boolean submerged, final boolean end, final float clientTime) {
        // The prior value is saved before stepping, so factor() can interpolate between the last
        // two ticks.
        previous = current;
        final float target = submerged && !end ? 0.5F + 0.5F * clientTime : 1.0F;
        // Moving from 1 toward a target of 0.5, one tick gives 1 + (0.5 - 1) * 0.1 = 0.95.
        current += (target - current) * 0.1F;
    }

    float factor(final float partialTick) {
        return Mth.lerp(partialTick, previous, current);
    }
}
