/*
 * Carries the translator's accept or reject for one inventory request. TYPE writes it as three
 * var-longs followed by one boolean, in the order opening, generation, request, accepted. read
 * throws on any trailing bytes, so write and read must keep the same field order or every message
 * will fail to decode.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

/**
 * The translator's answer to the player inventory (or bundle) request of an opening and
 * generation.
 */
public record NativePlayerInventoryResult(long opening, long generation, long request, boolean accepted) {

    /**
     * The custom payload channel this result travels on; the receiving side must listen on this
     * same string.
     */
    public static final String CHANNEL = "viabedrock:native_player_inventory_result_v1";

    public static final Type<NativePlayerInventoryResult> TYPE = new Type<>(NativePlayerInventoryResult.class) {
        @Override
        public NativePlayerInventoryResult read(final ByteBuf buffer) {
            final NativePlayerInventoryResult value = new NativePlayerInventoryResult(Types.VAR_LONG.readPrimitive(buffer), Types.VAR_LONG.readPrimitive(buffer),
                Types.VAR_LONG.readPrimitive(buffer), buffer.readBoolean());
            if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected native player inventory result fields");
            return value;
        }

        @Override
        public void write(final ByteBuf buffer, final NativePlayerInventoryResult value) {
            Types.VAR_LONG.writePrimitive(buffer, value.opening);
            Types.VAR_LONG.writePrimitive(buffer, value.generation);
            Types.VAR_LONG.writePrimitive(buffer, value.request);
            buffer.writeBoolean(value.accepted);
        }
    };
}
