/*
 * Encodes whether the translator accepted one slot move: a VarInt menu id, a VarLong sequence, a
 * VarLong request number, then one boolean byte, read back in the same order. The request number
 * matches the one the NativeCookingSourceAction carried, and a payload with bytes after the
 * boolean fails to read.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

/**
 * The translator's answer to the NativeCookingSourceAction request of a furnace menu and sequence.
 */
public record NativeCookingSourceResult(int menuId, long sequence, long request, boolean accepted) {

    public static final String CHANNEL = "viabedrock:native_cooking_source_result_v1";

    public static final Type<NativeCookingSourceResult> TYPE = new Type<>(NativeCookingSourceResult.class) {
        @Override
        public NativeCookingSourceResult read(final ByteBuf buffer) {
            // The values are taken as sent; read checks only that the boolean is the final byte.
            final NativeCookingSourceResult value = new NativeCookingSourceResult(Types.VAR_INT.readPrimitive(buffer), Types.VAR_LONG.readPrimitive(buffer), Types.VAR_LONG.readPrimitive(buffer), buffer.readBoolean());
            if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected NativeCookingSourceResult fields");
            return value;
        }

        @Override
        public void write(final ByteBuf buffer, final NativeCookingSourceResult value) {
            Types.VAR_INT.writePrimitive(buffer, value.menuId);
            Types.VAR_LONG.writePrimitive(buffer, value.sequence);
            Types.VAR_LONG.writePrimitive(buffer, value.request);
            buffer.writeBoolean(value.accepted);
        }
    };
}
