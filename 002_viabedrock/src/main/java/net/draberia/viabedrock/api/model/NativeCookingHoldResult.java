/*
 * Reports on CHANNEL whether the translator accepted one hold action request of a furnace menu.
 * The wire order is VarInt menuId, VarLong sequence, VarLong request, then the boolean accepted.
 * Left-to-right argument evaluation gives read that order, and trailing bytes fail it.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

/**
 * The translator's answer to the NativeCookingHoldAction request of a furnace menu and sequence.
 */
public record NativeCookingHoldResult(int menuId, long sequence, long request, boolean accepted) {

    public static final String CHANNEL = "viabedrock:native_cooking_hold_result_v1";

    public static final Type<NativeCookingHoldResult> TYPE = new Type<>(NativeCookingHoldResult.class) {
        @Override
        public NativeCookingHoldResult read(final ByteBuf buffer) {
            // sequence is read before request, as the argument order and write both require.
            final NativeCookingHoldResult value = new NativeCookingHoldResult(Types.VAR_INT.readPrimitive(buffer), Types.VAR_LONG.readPrimitive(buffer), Types.VAR_LONG.readPrimitive(buffer), buffer.readBoolean());
            if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected NativeCookingHoldResult fields");
            return value;
        }

        @Override
        public void write(final ByteBuf buffer, final NativeCookingHoldResult value) {
            Types.VAR_INT.writePrimitive(buffer, value.menuId);
            Types.VAR_LONG.writePrimitive(buffer, value.sequence);
            Types.VAR_LONG.writePrimitive(buffer, value.request);
            buffer.writeBoolean(value.accepted);
        }
    };
}
