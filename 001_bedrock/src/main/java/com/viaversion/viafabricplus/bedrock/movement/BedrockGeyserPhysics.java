package com.viaversion.viafabricplus.bedrock.movement;

import com.viaversion.viafabricplus.bedrock.input.BedrockMovementEffects;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

/**
 * Bedrock's geyser boost: an upward bubble column reserves a boost for the next frame, and while a
 * boost is active the player is pushed up instead of Java's in-column push.
 */
public final class BedrockGeyserPhysics {
    private static final double PUSH = 0.06;
    private static final double MAX_SPEED = 0.7;

    private BedrockGeyserPhysics() {
    }

    /**
     * For a motion.y of 0.2 with a boost active, the motion becomes 0.26; at 0.68 it stops at 0.7.
     */
    public static void apply(final LocalPlayer player) {
        final BlockState state = player.level().getBlockState(player.blockPosition());
        if (state.is(Blocks.BUBBLE_COLUMN) && !state.getValue(BlockStateProperties.DRAG)) {
            BedrockMovementEffects.predictGeyserBoost(player.getId());
        }
        if (BedrockMovementEffects.hasGeyserBoost(player.getId())) {
            final Vec3 motion = player.getDeltaMovement();
            player.setDeltaMovement(motion.x, Math.min(MAX_SPEED, motion.y + PUSH), motion.z);
        }
    }
}
