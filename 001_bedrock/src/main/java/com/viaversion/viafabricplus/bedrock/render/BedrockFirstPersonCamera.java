package com.viaversion.viafabricplus.bedrock.render;

import net.minecraft.util.Mth;

/**
 * The sway of the first-person body: a lagging copy of the view rotation eases toward the real one
 * (half the way per game tick), and the body turns by a tenth of the gap, in degrees.
 */
final class BedrockFirstPersonCamera {
    private static final float SWAY = 0.1F;
    private boolean started;
    private float pitch;
    private float yaw;
    private double seconds;

    /**
     * @param seconds the current time, which paces the easing between frames
     */
    Rotation sample(final float xRotO, final float xRot, final float yRotO, final float yRot, final float partialTick, final double seconds) {
        final float targetPitch = Mth.lerp(partialTick, xRotO, xRot);
        final float targetYaw = Mth.lerp(partialTick, yRotO, yRot);
        if (!this.started) {
            this.started = true;
            this.pitch = targetPitch;
            this.yaw = targetYaw;
        } else {
            final float step = 1.0F - (float) Math.pow(0.5, Math.max(0.0, seconds - this.seconds) * 20.0);
            this.pitch += (targetPitch - this.pitch) * step;
            this.yaw += (targetYaw - this.yaw) * step;
        }
        this.seconds = seconds;
        return new Rotation((targetPitch - this.pitch) * SWAY, (targetYaw - this.yaw) * SWAY);
    }

    record Rotation(float pitch, float yaw) {
        static final Rotation ZERO = new Rotation(0.0F, 0.0F);
    }
}
