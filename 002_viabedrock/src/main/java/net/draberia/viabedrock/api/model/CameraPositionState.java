/*
 * Carries the requested camera in a fixed byte order: two leading var-ints, the sequence as a
 * var-long, the mode as a var-int ordinal, the live flag, the duration, the ease as an ordinal,
 * the playerAudio flag, the position, then pitch and yaw. read and write keep that exact order and
 * must change together. Because mode and ease travel as ordinals, reordering or inserting
 * constants in Mode or CameraPoseTimeline.Ease changes what a given byte value decodes to. The
 * package-level vector and index helpers here are shared with CameraFollowState and
 * CameraSplineState.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.Objects;

/**
 * The camera the server requests, numbered by sequence and carried on CHANNEL: a mode, and for
 * FREE a position with pitch and yaw in degrees. A live request animates over duration seconds
 * along ease; playerAudio keeps the sound at the player. EMPTY is the local camera.
 */
public record CameraPositionState(long sequence, Mode mode, boolean live, float duration, CameraPoseTimeline.Ease ease, boolean playerAudio,
                                  CameraPose.Vector position, float pitch, float yaw) {

    /**
     * EMPTY uses sequence -1, LOCAL, LINEAR and the zero vector, so it passes the constructor's
     * non-null checks like any decoded state.
     */
    public static final CameraPositionState EMPTY = new CameraPositionState(-1L, Mode.LOCAL, false, 0F, CameraPoseTimeline.Ease.LINEAR, false,
        new CameraPose.Vector(0F, 0F, 0F), 0F, 0F);
    public static final String CHANNEL = "viabedrock:camera_position_v1";
    public static final Type<CameraPositionState> TYPE = new Type<>(CameraPositionState.class) {
        @Override
        public CameraPositionState read(final ByteBuf buffer) {
            if (Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported camera position");
            }
            // Arguments are evaluated left to right, so this list is the byte order, and it must
            // match write step for step.
            final CameraPositionState state = new CameraPositionState(
                Types.VAR_LONG.readPrimitive(buffer),
                element(Mode.values(), Types.VAR_INT.readPrimitive(buffer)),
                buffer.readBoolean(),
                buffer.readFloat(),
                element(CameraPoseTimeline.Ease.values(), Types.VAR_INT.readPrimitive(buffer)),
                buffer.readBoolean(),
                readVector(buffer),
                buffer.readFloat(),
                buffer.readFloat()
            );
            // Any byte left after yaw fails the whole read, so a payload with extra trailing
            // fields is refused rather than partly decoded.
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Unexpected camera position fields");
            }
            return state;
        }

        @Override
        public void write(final ByteBuf buffer, final CameraPositionState value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            Types.VAR_LONG.writePrimitive(buffer, value.sequence);
            // read maps this ordinal back through element. For example, 5 decodes to BOOM, while 6
            // is past the six Mode constants and throws.
            Types.VAR_INT.writePrimitive(buffer, value.mode.ordinal());
            buffer.writeBoolean(value.live);
            buffer.writeFloat(value.duration);
            Types.VAR_INT.writePrimitive(buffer, value.ease.ordinal());
            buffer.writeBoolean(value.playerAudio);
            writeVector(buffer, value.position);
            buffer.writeFloat(value.pitch);
            buffer.writeFloat(value.yaw);
        }
    };

    /**
     * Only references are checked. A duration of 0 or less is kept unchanged and later makes
     * CameraPoseTimeline jump straight to the target.
     */
    public CameraPositionState {
        Objects.requireNonNull(mode, "mode");
        Objects.requireNonNull(ease, "ease");
        Objects.requireNonNull(position, "position");
    }

    /**
     * Three floats, x then y then z, take 12 bytes. CameraSplineState relies on that size when it
     * bounds its point count.
     */
    static CameraPose.Vector readVector(final ByteBuf buffer) {
        return new CameraPose.Vector(buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
    }

    static void writeVector(final ByteBuf buffer, final CameraPose.Vector vector) {
        buffer.writeFloat(vector.x());
        buffer.writeFloat(vector.y());
        buffer.writeFloat(vector.z());
    }

    /**
     * The bounds check turns a bad wire index into IllegalArgumentException, so it surfaces like
     * the other decode failures rather than as an array index error.
     */
    static <T> T element(final T[] values, final int index) {
        if (index < 0 || index >= values.length) {
            throw new IllegalArgumentException("Unknown camera value " + index);
        }
        return values[index];
    }

    /**
     * LOCAL leaves the camera to the client; FREE places it, BOOM orbits an actor.
     */
    public enum Mode {
        LOCAL, FIRST_PERSON, THIRD_PERSON, THIRD_PERSON_FRONT, FREE, BOOM
    }

}
