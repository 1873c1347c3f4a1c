/*
 * Wraps one opening number in a record sent on CHANNEL. TYPE encodes it as a lone var-long, and
 * read throws when bytes remain; it mirrors the close message but uses its own channel.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

/**
 * Tells the client that the native player inventory screen of the given opening is ready to be shown.
 */
public record PlayerInventoryScreenReady(long opening) {

    public static final String CHANNEL = "viabedrock:player_inventory_screen_ready_v1";

    public static final Type<PlayerInventoryScreenReady> TYPE = new Type<>(PlayerInventoryScreenReady.class) {
        @Override
        public PlayerInventoryScreenReady read(final ByteBuf buffer) {
            // Only a var-long is expected; an extra byte fails the read rather than being skipped.
            final PlayerInventoryScreenReady value = new PlayerInventoryScreenReady(Types.VAR_LONG.readPrimitive(buffer));
            if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected player inventory screen fields");
            return value;
        }

        @Override
        public void write(final ByteBuf buffer, final PlayerInventoryScreenReady value) {
            Types.VAR_LONG.writePrimitive(buffer, value.opening);
        }
    };
}
