/*
 * Turns a camera tracking request into bytes and back through a Type codec. The layout is two
 * fixed header var ints, then the sequence as a var long, the position vector, the target id as a
 * var long and the offset vector. The two vectors go through CameraPositionState's helpers. read
 * accepts a buffer only when both header values match and no bytes are left after the last field,
 * so one payload must hold exactly one record.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.Objects;

/**
 * A FREE camera request with the same sequence that stays at position and keeps looking at an
 * actor (by unique id) plus offset, carried on CHANNEL.
 */
public record CameraTrackingState(long sequence, CameraPose.Vector position, long target, CameraPose.Vector offset) {

    public static final String CHANNEL = "viabedrock:camera_tracking_v1";
    public static final Type<CameraTrackingState> TYPE = new Type<>(CameraTrackingState.class) {
        @Override
        public CameraTrackingState read(final ByteBuf buffer) {
            // Both header values must match. The || short-circuits, so a wrong first value throws
            // before the second one is read.
            if (Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported camera tracking");
            }
            final CameraTrackingState state = new CameraTrackingState(Types.VAR_LONG.readPrimitive(buffer), CameraPositionState.readVector(buffer),
                Types.VAR_LONG.readPrimitive(buffer), CameraPositionState.readVector(buffer));
            // Bytes left over mean a longer or different layout, so they fail the read instead of
            // being ignored.
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Unexpected camera tracking fields");
            }
            return state;
        }

        @Override
        public void write(final ByteBuf buffer, final CameraTrackingState value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            Types.VAR_LONG.writePrimitive(buffer, value.sequence);
            CameraPositionState.writeVector(buffer, value.position);
            Types.VAR_LONG.writePrimitive(buffer, value.target);
            CameraPositionState.writeVector(buffer, value.offset);
        }
    };

    /**
     * Only the two vectors can be null, because sequence and target are primitives.
     */
    public CameraTrackingState {
        Objects.requireNonNull(position, "position");
        Objects.requireNonNull(offset, "offset");
    }

}
