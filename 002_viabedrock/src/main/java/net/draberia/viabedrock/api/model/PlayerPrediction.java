/*
 * Carries one movement prediction for a frame and converts it to and from a plugin-message payload
 * on CHANNEL. The payload holds a header of two var-ints, the frame id, position and motion
 * vectors, one byte that packs eight flags, the item-use scale, and one byte for stopGliding, and
 * read decodes that same layout. The compact constructor rejects a negative frame id, vectors that
 * are missing or not finite, and an item-use scale that is negative or not finite. matches
 * compares a position against the prediction one axis at a time.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.Objects;

import net.draberia.viabedrock.protocol.model.Position3f;

public record PlayerPrediction(
    long frameId,
    Position3f position,
    Position3f motion,
    PlayerPosture posture,
    boolean horizontalCollision,
    boolean verticalCollision,
    boolean groundJump,
    boolean inWater,
    float itemUseScale,
    boolean serverCrawling,
    boolean stopGliding
) {

    public static final String CHANNEL = "viabedrock:player_prediction_v9";
    public static final Type<PlayerPrediction> TYPE = new Type<>(PlayerPrediction.class) {
        @Override
        public PlayerPrediction read(final ByteBuf buffer) {
            // The header must be 9, which matches the v9 suffix of CHANNEL, followed by 2225.
            if (Types.VAR_INT.readPrimitive(buffer) != 9 || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported player prediction");
            }
            final long frameId = Types.VAR_LONG.readPrimitive(buffer);
            final Position3f position = readVector(buffer);
            final Position3f motion = readVector(buffer);
            final int flags = buffer.readUnsignedByte();
            // Arguments are evaluated left to right, so the item-use float is read after the flag
            // byte and before the stopGliding byte, in the same order write emits them.
            return new PlayerPrediction(
                frameId,
                position,
                motion,
                new PlayerPosture(
                    (flags & 1) != 0,
                    (flags & 0x10) != 0,
                    (flags & 0x20) != 0
                ),
                (flags & 2) != 0,
                (flags & 4) != 0,
                (flags & 8) != 0,
                (flags & 0x40) != 0,
                buffer.readFloat(),
                (flags & 0x80) != 0,
                (buffer.readUnsignedByte() & 1) != 0
            );
        }

        @Override
        public void write(final ByteBuf buffer, final PlayerPrediction value) {
            Types.VAR_INT.writePrimitive(buffer, 9);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            Types.VAR_LONG.writePrimitive(buffer, value.frameId());
            writeVector(buffer, value.position());
            writeVector(buffer, value.motion());
            // The bits are 1 swimming, 2 horizontal collision, 4 vertical collision, 8 ground
            // jump, 16 crawling, 32 sneaking, 64 in water and 128 server crawling. read decodes
            // with these same masks.
            buffer.writeByte(
                (value.posture().swimming() ? 1 : 0)
                    | (value.horizontalCollision() ? 2 : 0)
                    | (value.verticalCollision() ? 4 : 0)
                    | (value.groundJump() ? 8 : 0)
                    | (value.posture().crawling() ? 16 : 0)
                    | (value.posture().sneaking() ? 32 : 0)
                    | (value.inWater() ? 64 : 0)
                    | (value.serverCrawling() ? 128 : 0)
            );
            buffer.writeFloat(value.itemUseScale());
            // stopGliding takes a whole byte, but read looks only at its lowest bit.
            buffer.writeByte(value.stopGliding() ? 1 : 0);
        }
    };

    public PlayerPrediction {
        Objects.requireNonNull(posture, "posture");
        if (frameId < 0L) {
            throw new IllegalArgumentException("Invalid player prediction frame identity");
        }
        requireFinite(position);
        requireFinite(motion);
        // A NaN fails the isFinite check before the sign test runs, so only finite values of zero
        // or more get through.
        if (!Float.isFinite(itemUseScale) || itemUseScale < 0F) {
            throw new IllegalArgumentException("Invalid item-use movement scale");
        }
    }

    /**
     * Reports whether the given position lies within a small tolerance of the
     * predicted position on every axis.
     */
    public boolean matches(final Position3f javaPosition) {
        return close(this.position.x(), javaPosition.x())
            && close(this.position.y(), javaPosition.y())
            && close(this.position.z(), javaPosition.z());
    }

    /**
     * The tolerance is 0.001 or twice the float spacing at the actual value, whichever is larger.
     * The spacing term takes over from a magnitude of 8192, where one ulp is about 0.00098, so
     * coordinates far from the origin still match despite rounding.
     */
    private static boolean close(final float predicted, final float actual) {
        return Math.abs(predicted - actual) <= Math.max(0.001F, Math.ulp(actual) * 2F);
    }

    private static void requireFinite(final Position3f vector) {
        if (vector == null || !Float.isFinite(vector.x()) || !Float.isFinite(vector.y()) || !Float.isFinite(vector.z())) {
            throw new IllegalArgumentException("Non-finite player prediction");
        }
    }

    private static Position3f readVector(final ByteBuf buffer) {
        return new Position3f(buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
    }

    private static void writeVector(final ByteBuf buffer, final Position3f vector) {
        buffer.writeFloat(vector.x());
        buffer.writeFloat(vector.y());
        buffer.writeFloat(vector.z());
    }

}
