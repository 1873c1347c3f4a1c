/*
 * Reads and writes a follow state as a flat byte sequence: two fixed leading var-ints, then
 * sequence and target as var-longs, radius as a float, and the offset as three floats through the
 * vector helpers of CameraPositionState. read and write mirror each other field for field, so a
 * change to one needs the same change in the other. Reading fails on unexpected leading values or
 * on bytes left over, and the constructor refuses a null offset.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.Objects;

/**
 * The actor a BOOM camera request with the same sequence orbits, carried on CHANNEL: its unique
 * id, or -1 for the player, the boom radius and the pivot's offset from the actor's centre.
 */
public record CameraFollowState(long sequence, long target, float radius, CameraPose.Vector offset) {

    public static final String CHANNEL = "viabedrock:camera_follow_v1";
    public static final Type<CameraFollowState> TYPE = new Type<>(CameraFollowState.class) {
        @Override
        public CameraFollowState read(final ByteBuf buffer) {
            if (Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported camera follow");
            }
            // Java evaluates constructor arguments left to right, so sequence is read before
            // target, matching the order write uses.
            final CameraFollowState state = new CameraFollowState(Types.VAR_LONG.readPrimitive(buffer), Types.VAR_LONG.readPrimitive(buffer),
                buffer.readFloat(), CameraPositionState.readVector(buffer));
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Unexpected camera follow fields");
            }
            return state;
        }

        @Override
        public void write(final ByteBuf buffer, final CameraFollowState value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            Types.VAR_LONG.writePrimitive(buffer, value.sequence);
            Types.VAR_LONG.writePrimitive(buffer, value.target);
            buffer.writeFloat(value.radius);
            CameraPositionState.writeVector(buffer, value.offset);
        }
    };

    /**
     * Only the offset reference is checked. Target, radius and sequence are accepted as given,
     * whether they come from read or from direct construction.
     */
    public CameraFollowState {
        Objects.requireNonNull(offset, "offset");
    }

}
