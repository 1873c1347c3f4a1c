/*
 * Encodes a block use prediction with two codecs that differ only in a trailing airAllowed
 * boolean. Both write a var-int sequence, the var-int result ordinal and three cursor floats.
 * AIR_TYPE, for AIR_CHANNEL, also writes and reads the flag, while TYPE leaves it out.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import net.draberia.viabedrock.protocol.model.Position3f;

/**
 * The client's prediction for the block use with the given sequence: its result and the cursor
 * position on the block face. Clients that also register AIR_CHANNEL send it there, followed by
 * whether a use in the air may follow.
 */
public record BlockUsePrediction(int sequence, Result result, Position3f cursor, boolean airAllowed) {

    public static final String CHANNEL = "viabedrock:block_use_prediction";
    public static final String AIR_CHANNEL = "viabedrock:block_use_prediction_air";
    /**
     * A prediction read with TYPE always has airAllowed false, since this codec never reads the
     * flag.
     */
    public static final Type<BlockUsePrediction> TYPE = new Codec(false);
    public static final Type<BlockUsePrediction> AIR_TYPE = new Codec(true);

    /**
     * The ordinal is the wire value, so reordering these constants changes what received numbers
     * mean.
     */
    public enum Result {
        FAILED, PLACED, INTERACTED
    }

    private static final class Codec extends Type<BlockUsePrediction> {

        private final boolean air;

        private Codec(final boolean air) {
            super(BlockUsePrediction.class);
            this.air = air;
        }

        @Override
        public BlockUsePrediction read(final ByteBuf buffer) {
            final int sequence = Types.VAR_INT.readPrimitive(buffer);
            final int result = Types.VAR_INT.readPrimitive(buffer);
            // Only 0 to 2 map to a result; for example, 3 or -1 throws.
            if (result < 0 || result >= Result.values().length) {
                throw new IllegalArgumentException("Unknown block use result " + result);
            }
            // With air false, && stops before readBoolean, so no extra byte is consumed.
            return new BlockUsePrediction(sequence, Result.values()[result],
                new Position3f(buffer.readFloat(), buffer.readFloat(), buffer.readFloat()), this.air && buffer.readBoolean());
        }

        @Override
        public void write(final ByteBuf buffer, final BlockUsePrediction value) {
            Types.VAR_INT.writePrimitive(buffer, value.sequence);
            Types.VAR_INT.writePrimitive(buffer, value.result.ordinal());
            buffer.writeFloat(value.cursor.x());
            buffer.writeFloat(value.cursor.y());
            buffer.writeFloat(value.cursor.z());
            if (this.air) {
                buffer.writeBoolean(value.airAllowed);
            }
        }
    }

}
