/*
 * Wraps one opening number in a record. Its TYPE writes the number as a single var-long, and read
 * throws on extra bytes, so each message on CHANNEL holds exactly one opening.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

/**
 * Tells the client that the native player inventory screen of the given opening is closed by the translator.
 */
public record PlayerInventoryScreenClose(long opening) {

    public static final String CHANNEL = "viabedrock:player_inventory_screen_close_v1";

    public static final Type<PlayerInventoryScreenClose> TYPE = new Type<>(PlayerInventoryScreenClose.class) {
        @Override
        public PlayerInventoryScreenClose read(final ByteBuf buffer) {
            // Any byte after the var-long means a different layout, so read throws instead of
            // ignoring it.
            final PlayerInventoryScreenClose value = new PlayerInventoryScreenClose(Types.VAR_LONG.readPrimitive(buffer));
            if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected player inventory screen fields");
            return value;
        }

        @Override
        public void write(final ByteBuf buffer, final PlayerInventoryScreenClose value) {
            Types.VAR_LONG.writePrimitive(buffer, value.opening);
        }
    };
}
