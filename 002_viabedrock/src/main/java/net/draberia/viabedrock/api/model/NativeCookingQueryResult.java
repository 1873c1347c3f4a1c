/*
 * Encodes the accept or reject answer to one query: a VarInt menu id, a VarLong sequence, a
 * VarLong request number, then a single boolean byte. The request number matches the one the
 * NativeCookingQuery carried, and a read that leaves bytes over fails.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

/**
 * The translator's answer to the NativeCookingQuery request of a furnace menu and sequence; a rejected
 * query is sent again.
 */
public record NativeCookingQueryResult(int menuId, long sequence, long request, boolean accepted) {

    public static final String CHANNEL = "viabedrock:native_cooking_query_result_v1";

    public static final Type<NativeCookingQueryResult> TYPE = new Type<>(NativeCookingQueryResult.class) {
        @Override
        public NativeCookingQueryResult read(final ByteBuf buffer) {
            // The boolean comes last, so exactly one byte must follow the request number; a longer
            // payload makes the check below throw.
            final NativeCookingQueryResult value = new NativeCookingQueryResult(Types.VAR_INT.readPrimitive(buffer), Types.VAR_LONG.readPrimitive(buffer), Types.VAR_LONG.readPrimitive(buffer), buffer.readBoolean());
            if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected NativeCookingQueryResult fields");
            return value;
        }

        @Override
        public void write(final ByteBuf buffer, final NativeCookingQueryResult value) {
            Types.VAR_INT.writePrimitive(buffer, value.menuId);
            Types.VAR_LONG.writePrimitive(buffer, value.sequence);
            Types.VAR_LONG.writePrimitive(buffer, value.request);
            buffer.writeBoolean(value.accepted);
        }
    };
}
