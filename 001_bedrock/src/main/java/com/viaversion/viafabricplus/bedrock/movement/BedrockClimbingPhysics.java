/*
 * Replaces vertical motion for ladders, vines and scaffolding on a Bedrock connection. applies,
 * inScaffolding and overScaffolding classify the player's block, each through climbs, which rules
 * out flying, spectating, gliding, swimming, water and lava. The static motion helpers then work
 * on plain values, and the jump-tick pair counts how long jump is held in scaffolding.
 */
package com.viaversion.viafabricplus.bedrock.movement;

import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Bedrock's climbing response when Java accepts ladder, vine, or scaffolding input.
 */
public final class BedrockClimbingPhysics {
    private static final float CLIMB_SPEED = 0.2F;
    private static final float SCAFFOLDING_SPEED = 0.15F;
    private static final int SCAFFOLDING_JUMP_TICKS = 6;

    private BedrockClimbingPhysics() {
    }

    public static boolean applies(final LocalPlayer player) {
        // Only the listed ladder and vine blocks qualify; any other climbable that Java accepts
        // returns false.
        if (climbs(player) && player.onClimbable()) {
            final BlockState state = player.getInBlockState();
            return state.is(Blocks.LADDER)
                || state.is(Blocks.VINE)
                || state.is(Blocks.TWISTING_VINES)
                || state.is(Blocks.TWISTING_VINES_PLANT)
                || state.is(Blocks.WEEPING_VINES)
                || state.is(Blocks.WEEPING_VINES_PLANT);
        }
        return false;
    }

    public static boolean inScaffolding(final LocalPlayer player) {
        return climbs(player) && player.getInBlockState().is(Blocks.SCAFFOLDING);
    }

    public static boolean overScaffolding(final LocalPlayer player) {
        return climbs(player)
            && player.level().getBlockState(player.blockPosition().below()).is(Blocks.SCAFFOLDING);
    }

    private static boolean climbs(final LocalPlayer player) {
        return BedrockInputPermissions.isBedrockConnection()
            && !player.getAbilities().flying
            && !player.isSpectator()
            && !player.isFallFlying()
            && !player.isSwimming()
            && !player.isInWater()
            && !player.isInLava();
    }

    public static double beforeMovement(
        final double verticalMotion,
        final boolean jumping,
        final boolean sneaking
    ) {
        // Jumping always climbs at 0.2. Otherwise descent is capped at -0.2, and sneaking holds
        // position only while moving down; e.g. -0.5 gives -0.2, and sneaking at -0.1 gives 0.
        if (jumping) {
            return CLIMB_SPEED;
        }
        return sneaking && verticalMotion < 0.0
            ? 0.0
            : Math.max(verticalMotion, -CLIMB_SPEED);
    }

    public static double afterGravity(final double verticalMotion, final boolean horizontalCollision) {
        // A horizontal collision after gravity forces the upward climb speed.
        return horizontalCollision ? CLIMB_SPEED : verticalMotion;
    }

    public static double beforeScaffoldingMovement(
        final double verticalMotion,
        final boolean jumping,
        final boolean sneaking,
        final boolean inScaffolding,
        final boolean overScaffolding
    ) {
        if (jumping && inScaffolding) {
            return SCAFFOLDING_SPEED;
        }
        // Descending overrides the incoming motion and sinks at 0.15; otherwise the motion passes
        // through unchanged.
        return descendsScaffolding(jumping, sneaking, inScaffolding, overScaffolding)
            ? -SCAFFOLDING_SPEED
            : verticalMotion;
    }

    public static boolean descendsScaffolding(
        final boolean jumping,
        final boolean sneaking,
        final boolean inScaffolding,
        final boolean overScaffolding
    ) {
        // Sneaking above scaffolding descends unless the player is also jumping while inside it.
        return sneaking && overScaffolding && (!jumping || !inScaffolding);
    }

    public static int scaffoldingJumpTicks(final int jumpTicks, final boolean jumpHeld) {
        // The count grows on each held tick and resets to zero on release; releasesScaffoldingJump
        // turns true from the sixth held tick on.
        return jumpHeld ? jumpTicks + 1 : 0;
    }

    public static boolean releasesScaffoldingJump(final int jumpTicks) {
        return jumpTicks >= SCAFFOLDING_JUMP_TICKS;
    }
}
