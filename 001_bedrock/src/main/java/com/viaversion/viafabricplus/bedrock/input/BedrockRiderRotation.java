/*
 * Clamps a riding player's yaw to a range around the vehicle's facing, using Bedrock seat
 * metadata. seatLock turns the actor metadata into a SeatLock (limit and offset) or null, and
 * applySeatLock applies it each time it is called. The static fields remember the last vehicle's
 * yaw and tick, so a vehicle turn between consecutive ticks can be carried into the rider's
 * allowed range. All callers share this state. Passing a null lock resets it.
 */
package com.viaversion.viafabricplus.bedrock.input;

import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorDataIds;

public final class BedrockRiderRotation {
    /**
     * Shared tracking state for applySeatLock. It is only meaningful while the same vehicle is
     * passed on consecutive ticks.
     */
    private static Entity previousVehicle;
    private static int previousVehicleTick;
    private static float previousVehicleYaw;

    private BedrockRiderRotation() {
    }

    public static void lockToVehicle(final LivingEntity rider, final Entity vehicle) {
        rider.setYRot(vehicle.getYRot());
        if (vehicle instanceof LivingEntity mob) {
            rider.setYBodyRot(mob.yBodyRot);
        }
    }

    /**
     * Returns null unless the lock flag is a non-zero Byte. A missing or non-Float limit or offset
     * becomes 0, so a lock without degrees pins the rider to the baseline.
     */
    public static SeatLock seatLock(final Map<ActorDataIds, Number> metadata) {
        if (metadata == null
            || !(metadata.get(ActorDataIds.SEAT_LOCK_PASSENGER_ROTATION) instanceof Byte locked)
            || locked == 0) return null;

        return new SeatLock(
            number(metadata, ActorDataIds.SEAT_LOCK_PASSENGER_ROTATION_DEGREES),
            number(metadata, ActorDataIds.SEAT_ROTATION_OFFSET_DEGREES)
        );
    }

    public static float cameraRadius(final Map<ActorDataIds, Number> metadata) {
        // Null metadata or a negative value both give 0.
        return metadata == null ? 0f : Math.max(0f, number(metadata, ActorDataIds.SEAT_THIRD_PERSON_CAMERA_RADIUS));
    }

    public static float cameraRelaxSpring(final Map<ActorDataIds, Number> metadata) {
        return metadata == null ? 0f : Math.max(0f, number(metadata, ActorDataIds.SEAT_CAMERA_RELAX_DISTANCE_SMOOTHING));
    }

    public static void applySeatLock(final LivingEntity rider, final Entity vehicle, final SeatLock lock, final boolean afterTick) {
        if (lock == null) {
            previousVehicle = null;
            return;
        }

        final float vehicleYaw = vehicle.getYRot();
        // The vehicle's turn is only counted when it is the same vehicle and its tickCount
        // advanced by at most one. Otherwise it counts as 0, so switching vehicles or skipping
        // ticks adds no stale rotation.
        final float vehicleDelta = previousVehicle == vehicle && vehicle.tickCount - previousVehicleTick <= 1
            ? Mth.wrapDegrees(vehicleYaw - previousVehicleYaw)
            : 0f;
        previousVehicle = vehicle;
        previousVehicleTick = vehicle.tickCount;
        previousVehicleYaw = vehicleYaw;
        // Baseline is the seat's centre direction: vehicle yaw plus the seat offset.
        final float baseline = vehicleYaw + lock.offset();
        final float previousYaw = rider.getYRot();
        final float lockedYaw = lockedYaw(previousYaw, baseline, lock.limit(), vehicleDelta);
        rider.setYRot(lockedYaw);
        if (afterTick) {
            // The body faces the seat center.
            rider.setYBodyRot(baseline);
        } else {
            // Shifts the previous-frame yaw by the same correction, so interpolation between old
            // and new yaw keeps the rider's own step.
            rider.yRotO += lockedYaw - previousYaw;
        }
    }

    /**
     * Example: yaw 100, baseline 0, limit 90, delta 0 gives relative 100, pivot 90 and a result of
     * 100 + wrap(-10) = 90. The result stays near the input yaw rather than jumping by 360.
     */
    public static float lockedYaw(final float yaw, final float baseline, final float limit, final float vehicleDelta) {
        final float relative = Mth.wrapDegrees(yaw - baseline) + vehicleDelta;
        float pivot = relative <= -limit ? -limit : relative;
        if (limit < relative) {
            pivot = limit;
        }
        return yaw + Mth.wrapDegrees(baseline + pivot - yaw);
    }

    private static float number(final Map<ActorDataIds, Number> metadata, final ActorDataIds id) {
        // Only Float entries count; any other Number type reads as 0.
        return metadata.get(id) instanceof Float value ? value : 0f;
    }

    public record SeatLock(float limit, float offset) {
    }
}
