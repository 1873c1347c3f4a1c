/*
 * Tells whether a chunk column is loaded, sent over a plugin channel. The payload is two fixed
 * VarInt header values, 1 and 2225, then chunk X and chunk Z as VarInts, then a boolean.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

public record ChunkColumnState(int chunkX, int chunkZ, boolean loaded) {

    public static final String CHANNEL = "viabedrock:chunk_column_v1";
    public static final Type<ChunkColumnState> TYPE = new Type<>(ChunkColumnState.class) {
        @Override
        public ChunkColumnState read(final ByteBuf buffer) {
            // Both header values must match exactly; any other pair is rejected before the
            // coordinates are read.
            if (Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported chunk column state");
            }
            final var state = new ChunkColumnState(Types.VAR_INT.readPrimitive(buffer), Types.VAR_INT.readPrimitive(buffer), buffer.readBoolean());
            // Bytes left after the boolean make the message invalid.
            if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected chunk column state fields");
            return state;
        }

        @Override
        public void write(final ByteBuf buffer, final ChunkColumnState value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            Types.VAR_INT.writePrimitive(buffer, value.chunkX);
            Types.VAR_INT.writePrimitive(buffer, value.chunkZ);
            buffer.writeBoolean(value.loaded);
        }
    };
}
