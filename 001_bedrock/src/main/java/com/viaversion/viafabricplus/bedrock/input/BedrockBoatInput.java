/*
 * Holds the numbers and formulas for a Bedrock-style boat on land, together with the gate that
 * decides when they apply. nativeLandPhysics limits them to a Bedrock connection where the local
 * player controls the boat. The force, turn and rate helpers all scale from paddleForce and from a
 * slip read from the block under the boat. beforeTick runs before a predicted vehicle tick and
 * delegates to prepare, which copies the pressed keys into the boat only when every riding and
 * replay check passes.
 */
package com.viaversion.viafabricplus.bedrock.input;

import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalReplayContext;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Bedrock boat physics on land: paddle forces, turning, friction, fall drag and hitbox,
 * plus preparing the boat's input before a predicted vehicle tick.
 */
public final class BedrockBoatInput {

    static final float PADDLE_FORCE = 0.01375F;
    static final float PADDLE_SPEED = 2.9F;
    static final float PADDLE_STROKE_SPEED = 3.0F;
    static final int PADDLE_STROKE_TICKS = 10;
    static final float PADDLE_TORQUE = 3.0F;
    static final float TURN_SCALE = 10.0F;
    static final float SLOW_TURN_BOOST = 1.6F;
    static final double SLOW_SPEED = 0.1;
    static final float NATIVE_LAND_REVERSE_FORCE = 0.0096F;
    static final float NATIVE_AIR_SLIP = 0.9F;
    static final float NATIVE_FALL_DRAG = 0.98F;
    static final float NATIVE_WIDTH = 1.4F;
    static final float NATIVE_HEIGHT = 0.455F;
    public static final float NATIVE_WATER_SLIP = 0.9F;
    public static final float JAVA_AIR_FRICTION = 0.9F;

    private BedrockBoatInput() {
    }

    public static boolean nativeLandPhysics(final AbstractBoat boat) {
        final LocalPlayer player = Minecraft.getInstance().player;
        return BedrockInputPermissions.isBedrockConnection() && player != null && boat.getControllingPassenger() == player;
    }

    public static float nativeFriction(final float javaFriction, final float slip) {
        // Returns slip squared over Java's friction, e.g. slip 0.6 and javaFriction 0.9 give 0.36
        // / 0.9 = 0.4; a javaFriction of 0 yields infinity or NaN in float math.
        return slip * slip / javaFriction;
    }

    public static double nativeFall(final double javaVerticalSpeed) {
        return javaVerticalSpeed * NATIVE_FALL_DRAG;
    }

    public static float nativeSlip(final BlockState below) {
        // Air gets the fixed 0.9 slip; any other block uses its own friction value.
        return below.isAir() ? NATIVE_AIR_SLIP : below.getBlock().getFriction();
    }

    public static EntityDimensions nativeShape(final EntityDimensions java) {
        return new EntityDimensions(NATIVE_WIDTH, NATIVE_HEIGHT, java.eyeHeight(), java.attachments(), java.fixed());
    }

    public static BlockPos below(final AbstractBoat boat) {
        // Samples 0.2 below the boat, so a boat resting at Y 65.0 reads the block at Y 64 instead
        // of the cell it sits in.
        return BlockPos.containing(boat.getX(), boat.getY() - 0.2, boat.getZ());
    }

    /**
     * E.g. age 20 gives 0.01375 * 3.0 = 0.04125 and age 21 gives 0.01375 * 2.9 = 0.039875; a
     * negative multiple of 10 also has remainder 0 and counts as a stroke.
     */
    public static float paddleForce(final int age) {
        // Every PADDLE_STROKE_TICKS-th tick is a full stroke.
        return PADDLE_FORCE * ((age % PADDLE_STROKE_TICKS == 0) ? PADDLE_STROKE_SPEED : PADDLE_SPEED);
    }

    public static boolean slow(final double speed, final float slip) {
        // The slow threshold scales with slip: at slip 0.6 the boat is slow below a speed of 0.06.
        return speed < SLOW_SPEED * slip;
    }

    public static float landForwardForce(final float slip, final int age, final boolean slow) {
        // Doubles the paddle force and, when slow, scales by slip a second time, e.g. slip 0.6 at
        // age 21 while slow gives 0.6 * 2 * 0.039875 * 0.6 ≈ 0.0287.
        return slip * 2.0F * paddleForce(age) * (slow ? slip : 1.0F);
    }

    public static float landTurnForce(final float slip, final int age, final boolean slow) {
        return slip * paddleForce(age) * (slow ? slip : 1.0F);
    }

    public static float landReverseForce(final float slip) {
        return NATIVE_LAND_REVERSE_FORCE * slip;
    }

    public static float landTurnRate(final float slip, final int age, final boolean slow) {
        // Unlike the forces, being slow raises the turn rate by 1.6, e.g. slip 0.6 at age 20, not
        // slow, gives 0.6 * 10 * 3 * 0.04125 = 0.7425.
        return slip * TURN_SCALE * PADDLE_TORQUE * paddleForce(age) * (slow ? SLOW_TURN_BOOST : 1.0F);
    }

    public static void beforeTick(final AbstractBoat boat) {
        prepare(boat, Minecraft.getInstance().player, BedrockInputPermissions.isBedrockConnection());
    }

    static boolean prepare(final AbstractBoat boat, final LocalPlayer player, final boolean bedrock) {
        // The replay poll comes last, so it and the input tick handed to it run only once every
        // other check holds; any failure leaves the boat's input untouched and returns false.
        if (!bedrock
            || player == null
            || !player.isAlive()
            || !boat.isAlive()
            || player.level() != boat.level()
            || player.getVehicle() != boat
            || player.getRootVehicle() != boat
            || boat.getControllingPassenger() != player
            || !boat.isLocalInstanceAuthoritative()
            || !PhysicalReplayContext.pollBeforeVehicle(boat, player.input, player.input::tick)
        ) {
            return false;
        }

        // The keys are read after the poll, so they reflect any input tick the poll has just run.
        final Input keys = player.input.keyPresses;
        boat.setInput(keys.left(), keys.right(), keys.forward(), keys.backward());
        return true;
    }

}
