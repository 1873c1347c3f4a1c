/*
 * Reshapes AbstractBoat physics for Bedrock connections: BedrockBoatInput gathers passenger input
 * at tick start, floatBoat records vanilla's land friction, and then, right after vanilla's first
 * setDeltaMovement, it rescales motion and turn speed by a native friction and, out of water, a
 * native fall. The native slip, airborne flag and stroke counter written there are read by the
 * controlBoat hooks, which swap vanilla force and turn-rate constants for values derived from
 * them. A NaN slip means native physics is off, so every controlBoat hook then passes the vanilla
 * constant through. Every vanilla and added physics field is exposed as a named capture and
 * restore pair for PhysicalState, and deltaRotation is exposed as angular velocity.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.viaversion.viafabricplus.bedrock.input.BedrockBoatInput;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalState;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalStateAccess;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractBoat.class)
public abstract class MixinBoatPhysicsState implements PhysicalStateAccess.Boat {

    /**
     * Keys for captureBoatPhysics, one per capture call there.
     */
    private enum Field {
        PADDLE_LEFT, PADDLE_RIGHT, BUBBLE_TIME, PADDLE_POSITION_LEFT, PADDLE_POSITION_RIGHT,
        OUT_OF_CONTROL_TICKS, DELTA_ROTATION, INPUT_LEFT, INPUT_RIGHT, INPUT_UP, INPUT_DOWN,
        WATER_LEVEL, LAND_FRICTION, STATUS, OLD_STATUS, LAST_YD, IS_ABOVE_BUBBLE_COLUMN,
        BUBBLE_COLUMN_DIRECTION_IS_DOWN, BUBBLE_MULTIPLIER, BUBBLE_ANGLE, BUBBLE_ANGLE_O,
        STROKE_TICK, LAND_SLIP, AIRBORNE
    }

    @Shadow private float outOfControlTicks;
    @Shadow private float deltaRotation;
    @Shadow private boolean inputLeft;
    @Shadow private boolean inputRight;
    @Shadow private boolean inputUp;
    @Shadow private boolean inputDown;
    @Shadow private double waterLevel;
    @Shadow private float landFriction;
    @Shadow private AbstractBoat.Status status;
    @Shadow private AbstractBoat.Status oldStatus;
    @Shadow private double lastYd;
    @Shadow private boolean isAboveBubbleColumn;
    @Shadow private boolean bubbleColumnDirectionIsDown;
    @Shadow private float bubbleMultiplier;
    @Shadow private float bubbleAngle;
    @Shadow private float bubbleAngleO;
    /**
     * Index 0 holds the left paddle position and index 1 the right, as captureBoatPhysics stores
     * them.
     */
    @Shadow @Final private float[] paddlePositions;
    @Shadow @Final private static EntityDataAccessor<Boolean> DATA_ID_PADDLE_LEFT;
    @Shadow @Final private static EntityDataAccessor<Boolean> DATA_ID_PADDLE_RIGHT;
    @Shadow @Final private static EntityDataAccessor<Integer> DATA_ID_BUBBLE_TIME;

    /**
     * Lets the Bedrock boat input gather the passenger's input before the boat ticks.
     */
    @Inject(method = "tick", at = @At("HEAD"))
    private void gatherPassengerInputBeforeVehicleMovement(CallbackInfo ci) {
        BedrockBoatInput.beforeTick((AbstractBoat) (Object) this);
    }

    /**
     * Only meaningful after rememberJavaSlip ran in the same floatBoat, and used only when the
     * status is ON_LAND.
     */
    @Unique private float stackanvil$javaSlip;
    /**
     * Starts as NaN, so the controlBoat hooks keep vanilla constants until applyNativeFriction has
     * set a slip.
     */
    @Unique private float stackanvil$landSlip = Float.NaN;
    /**
     * True when out of water and not on the ground; it makes all four controlBoat overrides return
     * zero.
     */
    @Unique private boolean stackanvil$airborne;

    /** Remembers the land friction floatBoat reads this tick. */
    @ModifyExpressionValue(method = "floatBoat", at = @At(value = "FIELD",
            target = "Lnet/minecraft/world/entity/vehicle/boat/AbstractBoat;landFriction:F", ordinal = 0))
    private float rememberJavaSlip(float slip) {
        // Ordinal 0 captures only the first read of landFriction, and the value passes through
        // unchanged.
        stackanvil$javaSlip = slip;
        return slip;
    }

    /**
     * After vanilla's motion update, applies the native friction and fall on land, in water and in
     * the air; in any other status, or without native land physics, the native slip is cleared.
     */
    @Inject(method = "floatBoat", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/vehicle/boat/AbstractBoat;setDeltaMovement(DDD)V", ordinal = 0,
            shift = At.Shift.AFTER))
    private void applyNativeFriction(CallbackInfo ci) {
        AbstractBoat boat = (AbstractBoat) (Object) this;
        boolean land = status == AbstractBoat.Status.ON_LAND;
        boolean water = status == AbstractBoat.Status.IN_WATER;
        // && binds tighter than ||, so this clears the slip when the status is none of the three,
        // or when native land physics is off for this boat.
        if (!land && !water && status != AbstractBoat.Status.IN_AIR || !BedrockBoatInput.nativeLandPhysics(boat)) {
            stackanvil$landSlip = Float.NaN;
            return;
        }
        // This is true in the air, and also on land when the boat is not touching the ground.
        stackanvil$airborne = !water && !boat.onGround();
        if (water) {
            stackanvil$landSlip = BedrockBoatInput.NATIVE_WATER_SLIP;
        } else {
            // Airborne boats use a slip of 1.0, and grounded boats take the slip of the block
            // below.
            stackanvil$landSlip = stackanvil$airborne ? 1.0f
                    : BedrockBoatInput.nativeSlip(boat.level().getBlockState(BedrockBoatInput.below(boat)));
        }
        // The Java base friction is the recorded land friction only on land; in water and in air
        // the constant JAVA_AIR_FRICTION stands in for it.
        float friction = BedrockBoatInput.nativeFriction(land ? stackanvil$javaSlip : BedrockBoatInput.JAVA_AIR_FRICTION, stackanvil$landSlip);
        Vec3 motion = boat.getDeltaMovement();
        boat.setDeltaMovement(
                motion.x * friction,
                water ? motion.y : BedrockBoatInput.nativeFall(motion.y),
                motion.z * friction
        );
        // Turn speed decays by the same factor as horizontal motion.
        deltaRotation *= friction;
    }

    @Unique private int stackanvil$strokeTick = -1;

    /**
     * Counts consecutive controlBoat ticks with forward or turning input; resets to -1 without it.
     */
    @Inject(method = "controlBoat", at = @At("HEAD"))
    private void countNativeStrokes(CallbackInfo ci) {
        // Turning means exactly one of left or right. Example: starting at -1, holding up gives 0,
        // then 1 on the next tick; releasing everything, or holding both left and right without
        // up, resets it to -1.
        stackanvil$strokeTick = !inputUp && inputLeft == inputRight ? -1 : stackanvil$strokeTick + 1;
    }

    /**
     * Applies to each 0.04f in controlBoat. The last argument is true only while turning one way
     * and moving slowly.
     */
    @ModifyConstant(method = "controlBoat", constant = @Constant(floatValue = 0.04f))
    private float nativeLandForwardForce(float force) {
        return !stackanvil$nativeLand() ? force
                : stackanvil$airborne ? 0.0f
                : BedrockBoatInput.landForwardForce(stackanvil$landSlip, stackanvil$tick(),
                        inputLeft != inputRight && stackanvil$slow());
    }

    /**
     * Replaces only the first 0.005f constant in controlBoat.
     */
    @ModifyConstant(method = "controlBoat", constant = @Constant(floatValue = 0.005f, ordinal = 0))
    private float nativeLandTurnForce(float force) {
        return !stackanvil$nativeLand() ? force
                : stackanvil$airborne ? 0.0f
                : BedrockBoatInput.landTurnForce(stackanvil$landSlip, stackanvil$tick(), stackanvil$slow());
    }

    /**
     * Replaces only the second 0.005f constant in controlBoat, and this one ignores the stroke
     * tick and slowness.
     */
    @ModifyConstant(method = "controlBoat", constant = @Constant(floatValue = 0.005f, ordinal = 1))
    private float nativeLandReverseForce(float force) {
        return !stackanvil$nativeLand() ? force
                : stackanvil$airborne ? 0.0f : BedrockBoatInput.landReverseForce(stackanvil$landSlip);
    }

    /**
     * Applies to each 1.0f constant in controlBoat, and zero stops all turning while airborne.
     */
    @ModifyConstant(method = "controlBoat", constant = @Constant(floatValue = 1.0f))
    private float nativeLandTurnRate(float rate) {
        return !stackanvil$nativeLand() ? rate
                : stackanvil$airborne ? 0.0f
                : BedrockBoatInput.landTurnRate(stackanvil$landSlip, stackanvil$tick(), stackanvil$slow());
    }

    @Unique
    private int stackanvil$tick() {
        // Clamps -1 to 0, so idle ticks and the first stroke tick both count as tick 0.
        return Math.max(stackanvil$strokeTick, 0);
    }

    @Unique
    private boolean stackanvil$slow() {
        // Compares the current horizontal speed against the stored native slip.
        return BedrockBoatInput.slow(((AbstractBoat) (Object) this).getDeltaMovement().horizontalDistance(), stackanvil$landSlip);
    }

    @Unique
    private boolean stackanvil$nativeLand() {
        // Both conditions must hold at controlBoat time: a slip was set this tick, and native land
        // physics still applies.
        return !Float.isNaN(stackanvil$landSlip) && BedrockBoatInput.nativeLandPhysics((AbstractBoat) (Object) this);
    }

    /**
     * On Bedrock connections, the passenger's ride height is computed from the boat type's
     * default dimensions.
     */
    @ModifyArg(method = "getPassengerAttachmentPoint", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/vehicle/boat/AbstractBoat;rideHeight(Lnet/minecraft/world/entity/EntityDimensions;)D"))
    private EntityDimensions keepTheJavaSeatHeight(EntityDimensions dimensions) {
        // This uses the entity type's default dimensions rather than this boat's current ones.
        return BedrockInputPermissions.isBedrockConnection()
                ? ((AbstractBoat) (Object) this).getType().getDimensions()
                : dimensions;
    }

    /**
     * Each capture pairs a key and the current value with a setter that writes back into this
     * boat. Paddle flags and bubble time are written through the synched entity data, and the
     * added stroke, slip and airborne state are captured so a restore also restores the native
     * physics.
     */
    @Override
    public void captureBoatPhysics(PhysicalState.Builder state) {
        SynchedEntityData data = ((AbstractBoat) (Object) this).getEntityData();
        state.capture(Field.PADDLE_LEFT, data.get(DATA_ID_PADDLE_LEFT), value -> data.set(DATA_ID_PADDLE_LEFT, value));
        state.capture(Field.PADDLE_RIGHT, data.get(DATA_ID_PADDLE_RIGHT), value -> data.set(DATA_ID_PADDLE_RIGHT, value));
        state.capture(Field.BUBBLE_TIME, data.get(DATA_ID_BUBBLE_TIME), value -> data.set(DATA_ID_BUBBLE_TIME, value));
        state.capture(Field.PADDLE_POSITION_LEFT, paddlePositions[0], value -> paddlePositions[0] = value);
        state.capture(Field.PADDLE_POSITION_RIGHT, paddlePositions[1], value -> paddlePositions[1] = value);
        state.capture(Field.OUT_OF_CONTROL_TICKS, outOfControlTicks, value -> outOfControlTicks = value);
        state.capture(Field.DELTA_ROTATION, deltaRotation, value -> deltaRotation = value);
        state.capture(Field.INPUT_LEFT, inputLeft, value -> inputLeft = value);
        state.capture(Field.INPUT_RIGHT, inputRight, value -> inputRight = value);
        state.capture(Field.INPUT_UP, inputUp, value -> inputUp = value);
        state.capture(Field.INPUT_DOWN, inputDown, value -> inputDown = value);
        state.capture(Field.WATER_LEVEL, waterLevel, value -> waterLevel = value);
        state.capture(Field.LAND_FRICTION, landFriction, value -> landFriction = value);
        state.capture(Field.STATUS, status, value -> status = value);
        state.capture(Field.OLD_STATUS, oldStatus, value -> oldStatus = value);
        state.capture(Field.LAST_YD, lastYd, value -> lastYd = value);
        state.capture(Field.IS_ABOVE_BUBBLE_COLUMN, isAboveBubbleColumn, value -> isAboveBubbleColumn = value);
        state.capture(Field.BUBBLE_COLUMN_DIRECTION_IS_DOWN, bubbleColumnDirectionIsDown, value -> bubbleColumnDirectionIsDown = value);
        state.capture(Field.BUBBLE_MULTIPLIER, bubbleMultiplier, value -> bubbleMultiplier = value);
        state.capture(Field.BUBBLE_ANGLE, bubbleAngle, value -> bubbleAngle = value);
        state.capture(Field.BUBBLE_ANGLE_O, bubbleAngleO, value -> bubbleAngleO = value);
        state.capture(Field.STROKE_TICK, stackanvil$strokeTick, value -> stackanvil$strokeTick = value);
        state.capture(Field.LAND_SLIP, stackanvil$landSlip, value -> stackanvil$landSlip = value);
        state.capture(Field.AIRBORNE, stackanvil$airborne, value -> stackanvil$airborne = value);
    }

    /**
     * Reads the turn speed that applyNativeFriction scales.
     */
    @Override
    public float angularVelocity() {
        return deltaRotation;
    }

    @Override
    public void correctAngularVelocity(float value) {
        // Writes the turn speed directly, with no friction applied.
        deltaRotation = value;
    }
}
