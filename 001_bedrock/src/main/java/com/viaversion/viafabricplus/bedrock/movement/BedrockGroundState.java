/*
 * Decides on-ground state for the camera player on a Bedrock connection while not riding, from how
 * collision changed the requested vertical motion. contact detects that change, and ground
 * combines it with the previous state.
 */
package com.viaversion.viafabricplus.bedrock.movement;

import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalReplayContext;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * Preserves Bedrock's resolved-contact ground decision for real locomotion.
 */
public final class BedrockGroundState {
    private static final float CONTACT = 1.1920929E-7F;

    private BedrockGroundState() {
    }

    public static boolean applies(final LocalPlayer player) {
        return BedrockInputPermissions.isBedrockConnection()
            && !player.isPassenger()
            && PhysicalReplayContext.camera(Minecraft.getInstance().getCameraEntity()) == player;
    }

    public static boolean ground(
        final boolean previousOnGround,
        final float requestedMotionY,
        final float resolvedMotionY
    ) {
        // Collision that changed downward motion means landing; e.g. requested -0.08 resolved to 0
        // gives true, while blocked upward motion gives false. Unchanged zero motion keeps the
        // previous state, and any other unchanged motion leaves the ground.
        if (contact(requestedMotionY, resolvedMotionY)) {
            return requestedMotionY < 0.0F;
        }
        return requestedMotionY == 0.0F ? previousOnGround : false;
    }

    public static boolean contact(final float requestedMotionY, final float resolvedMotionY) {
        return Math.abs(requestedMotionY - resolvedMotionY) > CONTACT;
    }
}
