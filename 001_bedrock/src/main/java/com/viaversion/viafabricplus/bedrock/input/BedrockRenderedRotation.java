/*
 * Keeps the local player's rotation from the last tick and, on each render frame, blends it toward
 * the player's current rotation by the partial tick, publishing the result as the rendered
 * rotation. tick must have captured the same player object before frame runs; otherwise the
 * published value is cleared and renderedRotation falls back to the superclass result.
 */
package com.viaversion.viafabricplus.bedrock.input;

import com.viaversion.viaversion.api.connection.UserConnection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.draberia.viabedrock.protocol.model.Position2f;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.provider.CameraRotationProvider;

/**
 * Local player pitch and yaw interpolated to each render frame and handed to
 * Bedrock as the rendered rotation.
 */
public final class BedrockRenderedRotation extends CameraRotationProvider {
    private static LocalPlayer tickPlayer;
    private static float tickPitch;
    private static float tickYaw;
    /**
     * Volatile so renderedRotation sees the latest value written by frame or tick.
     */
    private static volatile Position2f lastFrame;

    /**
     * Captures the player's tick-completed rotations.
     */
    public static void tick(final Minecraft minecraft) {
        tickPlayer = minecraft.player;
        if (tickPlayer != null) {
            tickPitch = tickPlayer.getXRot();
            tickYaw = tickPlayer.getYRot();
        } else {
            lastFrame = null;
        }
    }

    /**
     * Interpolates the captured rotations to the current render partial tick.
     */
    public static void frame(final float partialTick) {
        final LocalPlayer player = Minecraft.getInstance().player;
        // A different player object than the one captured at tick means the stored pitch and yaw
        // belong to an old player.
        if (player == null || player != tickPlayer) {
            lastFrame = null;
            return;
        }
        // With partialTick 0.5, tickYaw 10 and current yaw 30, the published yaw is 20.
        lastFrame = new Position2f(
                Mth.lerp(partialTick, tickPitch, player.getXRot()),
                Mth.lerp(partialTick, tickYaw, player.getYRot())
        );
    }

    @Override
    public Position2f renderedRotation(final UserConnection user, final Position3f fallback) {
        // Read once so the null check and the returned value refer to the same frame.
        final Position2f frame = lastFrame;
        return frame != null ? frame : super.renderedRotation(user, fallback);
    }
}
