/*
 * Reports on CHANNEL whether the translator accepted one cooking action request. The wire order is
 * VarInt menuId, VarLong sequence, VarLong request, then the boolean accepted. read relies on
 * left-to-right argument evaluation for that order and fails on leftover bytes.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

/**
 * The translator's answer to the NativeCookingAction request of a furnace menu and sequence.
 */
public record NativeCookingActionResult(int menuId, long sequence, long request, boolean accepted) {

    public static final String CHANNEL = "viabedrock:native_cooking_action_result_v1";

    public static final Type<NativeCookingActionResult> TYPE = new Type<>(NativeCookingActionResult.class) {
        @Override
        public NativeCookingActionResult read(final ByteBuf buffer) {
            // The two VarLongs are read in argument order, sequence first and request second.
            final NativeCookingActionResult value = new NativeCookingActionResult(Types.VAR_INT.readPrimitive(buffer), Types.VAR_LONG.readPrimitive(buffer), Types.VAR_LONG.readPrimitive(buffer), buffer.readBoolean());
            if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected NativeCookingActionResult fields");
            return value;
        }

        @Override
        public void write(final ByteBuf buffer, final NativeCookingActionResult value) {
            Types.VAR_INT.writePrimitive(buffer, value.menuId);
            Types.VAR_LONG.writePrimitive(buffer, value.sequence);
            Types.VAR_LONG.writePrimitive(buffer, value.request);
            buffer.writeBoolean(value.accepted);
        }
    };
}
