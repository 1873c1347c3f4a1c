/*
 * Carries the furnace recipe book search text together with the menu id, the two sequence counters
 * and a request number. TYPE writes the four numbers before the string, reads them back in that
 * order and rejects any bytes left after the query.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

/**
 * The search text of the native furnace recipe book.
 */
public record NativeCookingQuery(int menuId, long sequence, long updateSequence, long request, String query) {

    public static final String CHANNEL = "viabedrock:native_cooking_query_v1";

    public static final Type<NativeCookingQuery> TYPE = new Type<>(NativeCookingQuery.class) {
        @Override
        public NativeCookingQuery read(final ByteBuf buffer) {
            // Arguments are evaluated left to right, so these reads follow the wire order. The
            // query string is the last field, which is what lets the trailing-byte check below
            // catch a longer payload.
            final NativeCookingQuery value = new NativeCookingQuery(Types.VAR_INT.readPrimitive(buffer), Types.VAR_LONG.readPrimitive(buffer),
                Types.VAR_LONG.readPrimitive(buffer), Types.VAR_LONG.readPrimitive(buffer), Types.STRING.read(buffer));
            if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected native cooking query fields");
            return value;
        }

        @Override
        public void write(final ByteBuf buffer, final NativeCookingQuery value) {
            Types.VAR_INT.writePrimitive(buffer, value.menuId);
            Types.VAR_LONG.writePrimitive(buffer, value.sequence);
            Types.VAR_LONG.writePrimitive(buffer, value.updateSequence);
            Types.VAR_LONG.writePrimitive(buffer, value.request);
            Types.STRING.write(buffer, value.query);
        }
    };
}
