package com.viaversion.viafabricplus.bedrock.input;

import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockRidingJump;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalReplayContext;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.animal.equine.Donkey;
import net.minecraft.world.entity.animal.equine.Horse;
import net.minecraft.world.entity.animal.equine.Mule;
import net.minecraft.world.entity.animal.equine.SkeletonHorse;
import net.minecraft.world.entity.animal.equine.ZombieHorse;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec2;

/**
 * Bedrock riding movement for horses: step height, jump power, riding jump charge and yaw easing.
 */
public final class BedrockHorseMovement {

    /** Step height while the block jump factor is reduced. */
    static final float JUMP_REDUCED_STEP = 0.5625F;

    /** Step height of a ridden horse otherwise. */
    static final float RIDDEN_STEP = 1.0625F;

    private BedrockHorseMovement() {
    }

    public static boolean applies(final AbstractHorse horse) {
        // Only the listed horse kinds count, and only while the vehicle is predicted locally.
        return isNativeHorse(horse) && BedrockVehiclePredictions.predicts(horse);
    }

    static boolean isNativeHorse(final AbstractHorse horse) {
        return horse instanceof Horse
            || horse instanceof Donkey
            || horse instanceof Mule
            || horse instanceof SkeletonHorse
            || horse instanceof ZombieHorse;
    }

    public static float maxUpStep(final AbstractHorse horse) {
        // Any jump factor below 1 under or at the horse lowers the step from 1.0625 to 0.5625.
        return blockJumpFactor(horse) < 1F ? JUMP_REDUCED_STEP : RIDDEN_STEP;
    }

    public static float jumpPower(final AbstractHorse horse, final float ridden) {
        // Both the jump strength and the jump boost are scaled by the block jump factor.
        final float factor = blockJumpFactor(horse);
        // For example, strength 0.7, ridden 0.5, factor 0.5 and boost 0.1 give 0.7 × 0.5 × 0.5 +
        // 0.1 × 0.5 = 0.225.
        return (float) horse.getAttributeValue(Attributes.JUMP_STRENGTH) * ridden * factor
            + horse.getJumpBoostPower() * factor;
    }

    /**
     * Whether the riding jump charge of this vehicle is stepped from its cooldown.
     */
    public static boolean chargesFromCooldown(final Entity vehicle) {
        return vehicle instanceof AbstractHorse horse && applies(horse);
    }

    public static void beforeTick(final AbstractHorse horse) {
        prepare(horse, Minecraft.getInstance().player, BedrockInputPermissions.isBedrockConnection());
    }

    static boolean prepare(final AbstractHorse horse, final LocalPlayer player, final boolean bedrock) {
        if (!bedrock
            || player == null
            || !player.isAlive()
            || !horse.isAlive()
            || player.level() != horse.level()
            || player.getVehicle() != horse
            || player.getRootVehicle() != horse
            || horse.getControllingPassenger() != player
            || !horse.isLocalInstanceAuthoritative()
            || !applies(horse)
        ) {
            return false;
        }

        // Read before the poll, which may tick the input. The jump step needs the previous tick's
        // jump state.
        final boolean wasJumping = player.input.keyPresses.jump();
        if (!PhysicalReplayContext.pollBeforeVehicle(horse, player.input, player.input::tick)) {
            return false;
        }

        ((IBedrockRidingJump) player).viaFabricPlusBedrock$stepRidingJumpBeforeVehicle(wasJumping);
        return true;
    }

    /**
     * Takes the ridden movement input from the player's move vector instead of Java's value.
     */
    public static float riddenInput(
        final AbstractHorse horse,
        final LocalPlayer player,
        final float input,
        final boolean forward
    ) {
        if (!applies(horse)) {
            return input;
        }

        // y carries the forward axis and x the sideways one.
        final Vec2 move = player.input.getMoveVector();
        return forward ? move.y : move.x;
    }

    public static RidingJump stepRidingJump(
        final int jumpTicks,
        final float jumpScale,
        final boolean wasJumping,
        final boolean jumping
    ) {
        int ticks = jumpTicks;
        float scale = jumpScale;

        // A negative count is a cooldown counting up. The charge scale resets to 0 on the tick it
        // reaches 0.
        if (ticks < 0 && ++ticks == 0) {
            scale = 0F;
        }

        // Releasing the jump key fires the jump with the charged scale and starts the cooldown.
        if (wasJumping && !jumping) {
            // The cooldown is 10 ticks, and power is the scale as a whole percentage: scale 0.5
            // gives 50.
            return new RidingJump(-10, scale, true, Mth.floor(scale * 100F));
        }

        if (wasJumping) {
            ticks += 1;
            // The charge rises by 0.1 per held tick to 0.9 at tick 9, jumps to 1.0 at tick 10,
            // then decays towards 0.8: 0.9 at tick 11 and about 0.867 at tick 12.
            scale = ticks < 10 ? 0.1F * ticks : 0.8F + 2F / (ticks - 9) * 0.1F;
        }
        return new RidingJump(ticks, scale, false, -1);
    }

    /**
     * released is true only on the release tick. power is -1 on every other tick.
     */
    public record RidingJump(int ticks, float scale, boolean released, int power) {
    }

    public static double horizontalSpeedCutoff(final Entity vehicle, final double cutoff) {
        // Bedrock horses get a cutoff of 0. Other vehicles keep the cutoff passed in.
        return vehicle instanceof AbstractHorse horse && applies(horse) ? 0D : cutoff;
    }

    private static float blockJumpFactor(final AbstractHorse horse) {
        final Level level = horse.level();
        final float over = level.getBlockState(horse.blockPosition()).getBlock().getJumpFactor();
        final float under = level.getBlockState(horse.getBlockPosBelowThatAffectsMyMovement()).getBlock().getJumpFactor();
        // The block at the horse wins unless its factor is neutral (1); then the block below
        // decides.
        return over == 1F ? under : over;
    }

    public static float easeYaw(final float vehicleYaw, final float riderYaw) {
        // Turns faster the closer the rider's yaw already is to the horse's.
        final float delta = wrapDegrees(riderYaw - vehicleYaw);
        // Delta 0 gives a ratio of 0.5 × 0.7 = 0.35. A delta of 45° or more gives the floor 0.18 ×
        // 0.7 = 0.126, so a 90° delta turns about 11.3°.
        final float ratio = Math.max((45F - Math.min(Math.abs(delta), 45F)) / 90F, 0.18F) * 0.7F;
        return wrapDegrees(delta * ratio + vehicleYaw);
    }

    // Wraps an angle into [-180, 180).
    private static float wrapDegrees(final float degrees) {
        // Java's % keeps the sign of the dividend, so negative results are shifted up: -190
        // becomes -10, then 350, then 170.
        float wrapped = (degrees + 180F) % 360F;
        if (wrapped < 0F) {
            wrapped += 360F;
        }
        return wrapped - 180F;
    }

}
