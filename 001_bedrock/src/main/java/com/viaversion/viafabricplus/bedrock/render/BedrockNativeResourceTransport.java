/*
 * Lifts the client's resource pack size limit while the server registers the
 * viabedrock:native_resources configuration channel. register sets up the empty payload type and a
 * receiver for it, and sets the uncapped flag when the server's registered channels include that
 * id. It also clears the flag when configuration starts and on configuration or play disconnect.
 * maxPackSize reads the flag.
 */
package com.viaversion.viafabricplus.bedrock.render;

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ServerboundConfigurationChannelEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class BedrockNativeResourceTransport {
    /**
     * Written by networking callbacks and read by maxPackSize; volatile makes the latest write
     * visible to other threads.
     */
    private static volatile boolean uncapped;

    private BedrockNativeResourceTransport() {
    }

    public static void register() {
        PayloadTypeRegistry.clientboundConfiguration().register(Request.TYPE, Request.CODEC);
        // The payload carries no data; only the channel registration matters.
        ClientConfigurationNetworking.registerGlobalReceiver(Request.TYPE, (payload, context) -> {
        });
        ServerboundConfigurationChannelEvents.REGISTER.register((listener, sender, client, channels) -> {
            // Only the server's channel list is checked; nothing is sent back.
            if (channels.contains(Request.TYPE.id())) uncapped = true;
        });
        // Resetting at each configuration start keeps an earlier server's registration from
        // carrying over to the next connection.
        ClientConfigurationConnectionEvents.INIT.register((listener, client) -> uncapped = false);
        ClientConfigurationConnectionEvents.DISCONNECT.register((listener, client) -> uncapped = false);
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> uncapped = false);
    }

    /**
     * Returns an unlimited pack size once the native resource channel has been registered for the
     * current connection, otherwise the given vanilla limit.
     */
    public static int maxPackSize(final int vanilla) {
        return uncapped ? Integer.MAX_VALUE : vanilla;
    }

    public record Request() implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(Identifier.parse("viabedrock:native_resources"));
        /**
         * A unit codec reads and writes no bytes and always decodes to the same instance.
         */
        public static final StreamCodec<FriendlyByteBuf, Request> CODEC = StreamCodec.unit(new Request());
        @Override
        public Type<Request> type() {
            return TYPE;
        }
    }
}
