/*
 * Carries one motion command on a plugin channel, with TYPE as its byte codec. write puts a fixed
 * header of var ints 1 and 2225 first. It then writes the entity id, the two UUIDs, the vehicle
 * flag, the epoch as a var long, three motion floats and five timing var longs. read checks the
 * header, reads the same fields in the same order and throws if any bytes remain. The compact
 * constructor rejects null UUIDs or timing and non-finite motion, so a decoded command passes the
 * same checks as one built in code.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.Objects;
import java.util.UUID;

import net.draberia.viabedrock.protocol.model.Position3f;

/**
 * Motion the server set on the player, or on the vehicle it controls, at the tick in timing;
 * carried on CHANNEL. A vehicle command names the vehicle prediction epoch it belongs to.
 */
public record ActorMotionCommand(int entityId, UUID uuid, UUID lifetime, boolean vehicle, long vehicleEpoch, Position3f motion,
                                 MovementCorrectionTiming timing) {

    public static final String CHANNEL = "viabedrock:actor_motion_v1";
    public static final Type<ActorMotionCommand> TYPE = new Type<>(ActorMotionCommand.class) {
        @Override
        public ActorMotionCommand read(final ByteBuf buffer) {
            // Both header values must match; a mismatch throws before any field is read.
            if (Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported actor motion");
            }
            // Arguments are evaluated left to right, so this order must match write below;
            // swapping a field on one side misreads every field after it.
            final ActorMotionCommand command = new ActorMotionCommand(
                Types.VAR_INT.readPrimitive(buffer),
                Types.UUID.read(buffer),
                Types.UUID.read(buffer),
                buffer.readBoolean(),
                Types.VAR_LONG.readPrimitive(buffer),
                new Position3f(buffer.readFloat(), buffer.readFloat(), buffer.readFloat()),
                new MovementCorrectionTiming(
                    Types.VAR_LONG.readPrimitive(buffer),
                    Types.VAR_LONG.readPrimitive(buffer),
                    Types.VAR_LONG.readPrimitive(buffer),
                    Types.VAR_LONG.readPrimitive(buffer),
                    Types.VAR_LONG.readPrimitive(buffer)
                )
            );
            // A message longer than this layout fails as a whole instead of being partly read.
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Unexpected actor motion fields");
            }
            return command;
        }

        @Override
        public void write(final ByteBuf buffer, final ActorMotionCommand value) {
            // Header and field order here are the wire format that read expects.
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            Types.VAR_INT.writePrimitive(buffer, value.entityId);
            Types.UUID.write(buffer, value.uuid);
            Types.UUID.write(buffer, value.lifetime);
            buffer.writeBoolean(value.vehicle);
            Types.VAR_LONG.writePrimitive(buffer, value.vehicleEpoch);
            buffer.writeFloat(value.motion.x());
            buffer.writeFloat(value.motion.y());
            buffer.writeFloat(value.motion.z());
            Types.VAR_LONG.writePrimitive(buffer, value.timing.serverTick());
            Types.VAR_LONG.writePrimitive(buffer, value.timing.inputTick());
            Types.VAR_LONG.writePrimitive(buffer, value.timing.inputFrame());
            Types.VAR_LONG.writePrimitive(buffer, value.timing.historyStartTick());
            Types.VAR_LONG.writePrimitive(buffer, value.timing.followingFrame());
        }
    };

    public ActorMotionCommand {
        Objects.requireNonNull(uuid, "uuid");
        Objects.requireNonNull(lifetime, "lifetime");
        Objects.requireNonNull(timing, "timing");
        // Float.isFinite is false for NaN and both infinities, so any such axis makes construction
        // throw.
        if (motion == null || !Float.isFinite(motion.x()) || !Float.isFinite(motion.y()) || !Float.isFinite(motion.z())) {
            throw new IllegalArgumentException("Non-finite actor motion");
        }
    }

}
