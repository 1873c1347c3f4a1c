/*
 * Holds one movement correction for a player or its vehicle, checks it on construction, and
 * converts it to and from a plugin-message payload on the CHANNEL channel. TYPE writes a header of
 * two var-ints and then every field in one fixed order. read rejects a wrong header and any
 * leftover bytes. The position is stored shifted up on the y axis by originOffset, and the yaw is
 * stored shifted by yawOffset. javaPosition and javaYaw remove these shifts, and differs applies
 * them before it compares a Java-side state against the correction.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.Objects;
import java.util.UUID;

import net.draberia.viabedrock.protocol.model.Position2f;
import net.draberia.viabedrock.protocol.model.Position3f;

public record PlayerCorrection(
    int entityId,
    UUID uuid,
    UUID lifetime,
    int teleportId,
    long vehicleEpoch,
    MovementCorrectionTiming timing,
    Position3f position,
    Position3f motion,
    Position2f rotation,
    Float angularVelocity,
    float originOffset,
    float yawOffset,
    boolean onGround,
    boolean teleport
) {

    public static final String CHANNEL = "viabedrock:player_correction_v3";
    public static final Type<PlayerCorrection> TYPE = new Type<>(PlayerCorrection.class) {
        @Override
        public PlayerCorrection read(final ByteBuf buffer) {
            // The first var-int must be 3, which matches the v3 suffix of CHANNEL, and the second
            // must be 2225. Any other pair throws before a single field is read.
            if (Types.VAR_INT.readPrimitive(buffer) != 3 || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported player correction");
            }
            // Java evaluates constructor arguments left to right, so these reads happen in exactly
            // the order write emits them; moving an argument would shift every later field. A
            // false presence flag gives a null angularVelocity and reads no float. The compact
            // constructor then checks the decoded values.
            final PlayerCorrection correction = new PlayerCorrection(
                Types.VAR_INT.readPrimitive(buffer),
                Types.UUID.read(buffer),
                Types.UUID.read(buffer),
                Types.VAR_INT.readPrimitive(buffer),
                Types.VAR_LONG.readPrimitive(buffer),
                new MovementCorrectionTiming(
                    Types.VAR_LONG.readPrimitive(buffer),
                    Types.VAR_LONG.readPrimitive(buffer),
                    Types.VAR_LONG.readPrimitive(buffer),
                    Types.VAR_LONG.readPrimitive(buffer),
                    Types.VAR_LONG.readPrimitive(buffer)
                ),
                readVector(buffer),
                readVector(buffer),
                new Position2f(buffer.readFloat(), buffer.readFloat()),
                buffer.readBoolean() ? buffer.readFloat() : null,
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readBoolean(),
                buffer.readBoolean()
            );
            // The payload must end exactly after the teleport flag, so leftover bytes are rejected
            // instead of ignored.
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Unexpected player correction fields");
            }
            return correction;
        }

        @Override
        public void write(final ByteBuf buffer, final PlayerCorrection value) {
            Types.VAR_INT.writePrimitive(buffer, 3);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            Types.VAR_INT.writePrimitive(buffer, value.entityId);
            Types.UUID.write(buffer, value.uuid);
            Types.UUID.write(buffer, value.lifetime);
            Types.VAR_INT.writePrimitive(buffer, value.teleportId);
            Types.VAR_LONG.writePrimitive(buffer, value.vehicleEpoch);
            Types.VAR_LONG.writePrimitive(buffer, value.timing.serverTick());
            Types.VAR_LONG.writePrimitive(buffer, value.timing.inputTick());
            Types.VAR_LONG.writePrimitive(buffer, value.timing.inputFrame());
            Types.VAR_LONG.writePrimitive(buffer, value.timing.historyStartTick());
            Types.VAR_LONG.writePrimitive(buffer, value.timing.followingFrame());
            writeVector(buffer, value.position);
            writeVector(buffer, value.motion);
            buffer.writeFloat(value.rotation.x());
            buffer.writeFloat(value.rotation.y());
            // A presence flag comes before the optional angular velocity, and the float is written
            // only when the flag is true, which mirrors the conditional read.
            buffer.writeBoolean(value.angularVelocity != null);
            if (value.angularVelocity != null) {
                buffer.writeFloat(value.angularVelocity);
            }
            buffer.writeFloat(value.originOffset);
            buffer.writeFloat(value.yawOffset);
            buffer.writeBoolean(value.onGround);
            buffer.writeBoolean(value.teleport);
        }
    };

    /**
     * Shorthand for a correction that is not a teleport. It fixes teleport to false, so only the
     * identity and finiteness rules of the canonical constructor apply.
     */
    public PlayerCorrection(
        final int entityId,
        final UUID uuid,
        final UUID lifetime,
        final int teleportId,
        final long vehicleEpoch,
        final MovementCorrectionTiming timing,
        final Position3f position,
        final Position3f motion,
        final Position2f rotation,
        final Float angularVelocity,
        final float originOffset,
        final float yawOffset,
        final boolean onGround
    ) {
        this(entityId, uuid, lifetime, teleportId, vehicleEpoch, timing, position, motion, rotation, angularVelocity, originOffset, yawOffset, onGround, false);
    }

    public PlayerCorrection {
        Objects.requireNonNull(uuid, "uuid");
        Objects.requireNonNull(lifetime, "lifetime");
        Objects.requireNonNull(timing, "timing");
        // entityId must not be negative. A teleportId of 0 marks a vehicle correction and needs a
        // vehicleEpoch of at least 0; any other teleportId needs a vehicleEpoch of exactly -1. The
        // teleport flag needs a non-zero teleportId. For example, teleportId 0 with epoch 5
        // passes, teleportId 7 with epoch 5 fails, and teleportId 7 with epoch -1 passes.
        if (entityId < 0 || (teleportId == 0 ? vehicleEpoch < 0L : vehicleEpoch != -1L) || teleport && teleportId == 0) {
            throw new IllegalArgumentException("Invalid player correction identity");
        }
        // position, motion and rotation must be present and finite. angularVelocity may be null,
        // but when it is given it must be finite.
        requireFinite(position);
        requireFinite(motion);
        if (rotation == null
            || !Float.isFinite(rotation.x()) || !Float.isFinite(rotation.y())
            || angularVelocity != null && !Float.isFinite(angularVelocity)
            || !Float.isFinite(originOffset) || !Float.isFinite(yawOffset)
        ) {
            throw new IllegalArgumentException("Non-finite player correction");
        }
    }

    /**
     * Builds a teleport with zero motion, zero rotation, no angular velocity and no yaw offset. It
     * passes vehicleEpoch -1, so teleportId must be non-zero or the constructor throws.
     */
    public static PlayerCorrection teleport(
        final int entityId,
        final UUID uuid,
        final UUID lifetime,
        final int teleportId,
        final MovementCorrectionTiming timing,
        final Position3f position,
        final float originOffset,
        final boolean onGround
    ) {
        return new PlayerCorrection(entityId, uuid, lifetime, teleportId, -1L, timing, position, Position3f.ZERO, new Position2f(0F, 0F), null, originOffset, 0F, onGround, true);
    }

    public boolean vehicle() {
        return this.teleportId == 0;
    }

    /**
     * Undoes the y shift: a stored y of 65.62 with an originOffset of 1.62 gives a Java y of 64.
     */
    public Position3f javaPosition() {
        return this.position.subtract(0F, this.originOffset, 0F);
    }

    /**
     * Undoes the yaw shift: a stored yaw of 100 with a yawOffset of 10 gives a Java yaw of 90.
     */
    public float javaYaw() {
        return this.rotation.y() - this.yawOffset;
    }

    /**
     * Shifts the Java position up by originOffset, then treats position or motion as different
     * once the squared distance exceeds 0.00001, which is a distance of about 0.0032. Rotation and
     * angular velocity are checked only for vehicle corrections. The rotation is compared after
     * yawOffset is added to the Java yaw. Angular velocity is compared only when both sides have a
     * value, with an absolute tolerance of 0.0001.
     */
    public boolean differs(final Position3f javaPosition, final Position3f bedrockMotion, final boolean javaOnGround, final Position2f javaRotation, final Float angularVelocity) {
        final Position3f bedrockPosition = javaPosition.add(0F, this.originOffset, 0F);
        return this.onGround != javaOnGround
            || squaredDifference(this.position, bedrockPosition) > 0.00001F
            || squaredDifference(this.motion, bedrockMotion) > 0.00001F
            || this.vehicle() && (
                squaredDifference(this.rotation, new Position2f(javaRotation.x(), javaRotation.y() + this.yawOffset)) > 0.00001F
                    || this.angularVelocity != null && angularVelocity != null && Math.abs(angularVelocity - this.angularVelocity) > 0.0001F
            );
    }

    private static float squaredDifference(final Position3f first, final Position3f second) {
        final float x = first.x() - second.x();
        final float y = first.y() - second.y();
        final float z = first.z() - second.z();
        return x * x + y * y + z * z;
    }

    private static float squaredDifference(final Position2f first, final Position2f second) {
        final float x = first.x() - second.x();
        final float y = first.y() - second.y();
        return x * x + y * y;
    }

    private static void requireFinite(final Position3f value) {
        if (value == null || !Float.isFinite(value.x()) || !Float.isFinite(value.y()) || !Float.isFinite(value.z())) {
            throw new IllegalArgumentException("Non-finite player correction");
        }
    }

    private static Position3f readVector(final ByteBuf buffer) {
        return new Position3f(buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
    }

    private static void writeVector(final ByteBuf buffer, final Position3f value) {
        buffer.writeFloat(value.x());
        buffer.writeFloat(value.y());
        buffer.writeFloat(value.z());
    }

}
