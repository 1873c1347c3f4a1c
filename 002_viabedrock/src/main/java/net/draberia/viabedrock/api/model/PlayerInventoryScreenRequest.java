package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

/**
 * The client asks for the native player inventory screen of an opening (open) or gives it up. On
 * DEFERRED_CHANNEL the client waits for PlayerInventoryScreenReady before showing it.
 */
public record PlayerInventoryScreenRequest(boolean open, long opening) {

    public static final String CHANNEL = "viabedrock:player_inventory_screen_request_v1";
    public static final String DEFERRED_CHANNEL = "viabedrock:player_inventory_screen_request_ack_v1";

    public static final Type<PlayerInventoryScreenRequest> TYPE = new Type<>(PlayerInventoryScreenRequest.class) {
        @Override
        public PlayerInventoryScreenRequest read(final ByteBuf buffer) {
            final PlayerInventoryScreenRequest value = new PlayerInventoryScreenRequest(buffer.readBoolean(), Types.VAR_LONG.readPrimitive(buffer));
            if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected player inventory screen request fields");
            return value;
        }

        @Override
        public void write(final ByteBuf buffer, final PlayerInventoryScreenRequest value) {
            buffer.writeBoolean(value.open);
            Types.VAR_LONG.writePrimitive(buffer, value.opening);
        }
    };
}
