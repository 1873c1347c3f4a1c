/*
 * Describes one predicted vehicle frame sent over a plugin channel: frame id, context, position,
 * motion and a vertical collision flag. The TYPE codec wraps the frame fields with
 * VehiclePredictionContext's header and context helpers and rejects trailing bytes. The compact
 * constructor requires a context with a vehicle, a non-negative frame id and finite vectors, so
 * decoded and built frames pass the same checks. matches compares a reported position with the
 * predicted one using a small tolerance.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.Objects;

import net.draberia.viabedrock.protocol.model.Position3f;

public record VehiclePrediction(
    long frameId,
    VehiclePredictionContext context,
    Position3f position,
    Position3f motion,
    boolean verticalCollision
) {

    public static final String CHANNEL = "viabedrock:vehicle_prediction_v1";
    public static final Type<VehiclePrediction> TYPE = new Type<>(VehiclePrediction.class) {
        @Override
        public VehiclePrediction read(final ByteBuf buffer) {
            // The header is read first and the context after the frame id. write mirrors this
            // exact order, so changing one side means changing the other.
            VehiclePredictionContext.readHeader(buffer);
            final long frameId = Types.VAR_LONG.readPrimitive(buffer);
            final VehiclePrediction frame = new VehiclePrediction(
                frameId,
                VehiclePredictionContext.readContext(buffer),
                readVector(buffer),
                readVector(buffer),
                buffer.readBoolean()
            );
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Unexpected vehicle prediction fields");
            }
            return frame;
        }

        @Override
        public void write(final ByteBuf buffer, final VehiclePrediction value) {
            VehiclePredictionContext.writeHeader(buffer);
            Types.VAR_LONG.writePrimitive(buffer, value.frameId());
            VehiclePredictionContext.writeContext(buffer, value.context());
            writeVector(buffer, value.position());
            writeVector(buffer, value.motion());
            buffer.writeBoolean(value.verticalCollision());
        }
    };

    /**
     * Convenience constructor for frames without a vertical collision.
     */
    public VehiclePrediction(
        final long frameId,
        final VehiclePredictionContext context,
        final Position3f position,
        final Position3f motion
    ) {
        this(frameId, context, position, motion, false);
    }

    public VehiclePrediction {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(context.vehicle(), "vehicle");
        // The frame id comes from a VAR_LONG, which can decode to a negative value; such frames
        // are rejected.
        if (frameId < 0) {
            throw new IllegalArgumentException("Invalid vehicle prediction frame identity");
        }
        requireFinite(position);
        requireFinite(motion);
    }

    /**
     * Each axis must fall within tolerance, so one axis out of range fails the whole match. A null
     * argument throws NullPointerException.
     */
    public boolean matches(final Position3f position) {
        return close(this.position.x(), position.x())
            && close(this.position.y(), position.y())
            && close(this.position.z(), position.z());
    }

    private static boolean close(final float expected, final float actual) {
        // The tolerance is the larger of 0.001 and two ulps of the actual value. Near the origin
        // the fixed 0.001 applies. At 1e5 the ulp is 0.0078125, so the window widens to 0.015625
        // to absorb float rounding.
        return Math.abs(expected - actual) <= Math.max(0.001F, Math.ulp(actual) * 2.0F);
    }

    /**
     * A null vector raises the same IllegalArgumentException as a NaN or infinite component, not a
     * NullPointerException.
     */
    private static void requireFinite(final Position3f vector) {
        if (
            vector == null
                || !Float.isFinite(vector.x())
                || !Float.isFinite(vector.y())
                || !Float.isFinite(vector.z())
        ) {
            throw new IllegalArgumentException("Non-finite vehicle prediction");
        }
    }

    /**
     * Reads three big-endian floats in x, y, z order, the same order writeVector uses.
     */
    private static Position3f readVector(final ByteBuf buffer) {
        return new Position3f(buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
    }

    private static void writeVector(final ByteBuf buffer, final Position3f vector) {
        buffer.writeFloat(vector.x());
        buffer.writeFloat(vector.y());
        buffer.writeFloat(vector.z());
    }

}
