/*
 * Rounds airborne player motion the way Bedrock does, working in float at each tick step.
 * usesNativeMotionCutoff limits this to the camera player on a Bedrock connection who is not
 * flying, riding or gliding, and applies also rules out water and lava. The other static helpers
 * each recompute one motion component from plain values.
 */
package com.viaversion.viafabricplus.bedrock.movement;

import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalReplayContext;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.MotionFriction;

/**
 * Applies Bedrock's per-tick float rounding to airborne motion.
 */
public final class BedrockAirMovement {
    public static final float BOUNCE_SPEED = 0.08F;

    private BedrockAirMovement() {
    }

    public static boolean applies(LocalPlayer player) {
        return usesNativeMotionCutoff(player)
            && !player.isInWater()
            && !player.isInLava();
    }

    public static boolean usesNativeMotionCutoff(LocalPlayer player) {
        return BedrockInputPermissions.isBedrockConnection()
            && !player.getAbilities().flying
            && !player.isPassenger()
            && !player.isFallFlying()
            && PhysicalReplayContext.camera(Minecraft.getInstance().getCameraEntity()) == player;
    }

    /**
     * Each horizontal component whose float value is below the MotionFriction cutoff becomes a
     * zero that keeps the original sign; vertical motion passes through untouched.
     */
    public static Vec3 afterCollision(final Vec3 motion) {
        return new Vec3(
            MotionFriction.belowCutoff((float) motion.x) ? Math.copySign(0.0, motion.x) : motion.x,
            motion.y,
            MotionFriction.belowCutoff((float) motion.z) ? Math.copySign(0.0, motion.z) : motion.z
        );
    }

    public static double effectiveGravity(final double motionY, final double baseGravity, final double javaGravity) {
        // Base gravity is used only when vertical motion is exactly zero; any other value, however
        // small, gets the Java gravity.
        return motionY == 0.0 ? baseGravity : javaGravity;
    }

    public static float afterGravity(final double motionY, final double gravity) {
        return (float) motionY - (float) gravity;
    }

    public static float afterVerticalDrag(final double motionY, final float friction) {
        return (float) motionY * friction;
    }

    public static float afterBounceGravity(
        final double motionY,
        final double gravity,
        final float fallSpeed,
        final float fallen
    ) {
        // Motion comes back unchanged when the fall or the gravity is below the cutoff. Otherwise
        // landing is the speed reached after falling |fallen| from fallSpeed, and contact is the
        // fraction of a tick spent reaching it; e.g. gravity 0.08, fallSpeed -0.1, fallen 0.05
        // gives landing ≈0.134, contact ≈0.43, and adds ≈-0.046.
        final float magnitude = Math.abs((float) gravity);
        if (MotionFriction.belowCutoff(fallen) || MotionFriction.belowCutoff(magnitude)) {
            return (float) motionY;
        }

        final float described = Math.abs(fallSpeed);
        final float landing = (float) Math.sqrt((magnitude + magnitude) * Math.abs(fallen) + fallSpeed * fallSpeed);
        final float contact = Math.abs((described - landing) / (float) gravity);
        return (float) motionY + Math.signum(fallSpeed) * magnitude * (1.0F - contact);
    }
}
