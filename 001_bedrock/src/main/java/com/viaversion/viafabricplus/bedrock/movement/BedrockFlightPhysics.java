package com.viaversion.viafabricplus.bedrock.movement;

import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockFlightMotion;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.input.BedrockMovementEffects;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.FlightMovementContext;

/**
 * Bedrock creative flight for the local player. Java's vertical flight input and its drag after a
 * flying travel are replaced: the motion left after collision is damped with the replicated
 * friction and drag modifiers, and the vertical input is scaled by the vertical fly speed.
 */
public final class BedrockFlightPhysics {
    private static final float AIR_DRAG = 0.91F;
    private static final float VERTICAL_DRAG = 0.6F;
    /**
     * Java's vertical flight input is three times the fly speed per tick.
     */
    private static final float VERTICAL_INPUT = 3.0F;

    private BedrockFlightPhysics() {
    }

    /**
     * Only while flying on a Bedrock connection, not riding or gliding, with flight physics
     * replicated for the player.
     */
    public static boolean applies(final LocalPlayer player) {
        return BedrockInputPermissions.isBedrockConnection()
            && player.getAbilities().flying
            && !player.isPassenger()
            && !player.isFallFlying()
            && BedrockMovementEffects.flightContext(player.getId()) != null;
    }

    /**
     * Runs before the travel of each AI step. The last flying step's damped motion replaces Java's,
     * then jump and sneak add the vertical input.
     */
    public static void applyInput(final LocalPlayer player) {
        // Taken on every call, so a motion captured before flight ended never applies later.
        final Vec3 captured = ((IBedrockFlightMotion) player).viaFabricPlusBedrock$takeFlightMotion();
        if (!applies(player)) return;
        final FlightMovementContext context = BedrockMovementEffects.flightContext(player.getId());
        final Vec3 motion = captured != null ? captured : player.getDeltaMovement();
        final int direction = (player.input.keyPresses.jump() ? 1 : 0) - (player.input.keyPresses.shift() ? 1 : 0);
        final float vertical = direction * player.getAbilities().getFlyingSpeed() * VERTICAL_INPUT * context.verticalFlySpeed();
        player.setDeltaMovement(motion.x, (float) motion.y + vertical, motion.z);
    }

    /**
     * Legacy friction multiplies the horizontal drag by the block friction below; the modifiers
     * scale the horizontal and vertical drag.
     */
    public static Vec3 drag(final LocalPlayer player, final Vec3 motion, final float friction) {
        final FlightMovementContext context = BedrockMovementEffects.flightContext(player.getId());
        if (context == null) return motion;
        final float horizontal = (context.legacyFriction() ? friction * AIR_DRAG : AIR_DRAG) * context.frictionModifier();
        final float vertical = VERTICAL_DRAG * context.dragModifier();
        return new Vec3((float) motion.x * horizontal, (float) motion.y * vertical, (float) motion.z * horizontal);
    }
}
