/*
 * Sends the local player's Bedrock skin to the server as custom play payloads and tracks the
 * server's confirmation per connection. register must run before use: it registers both payload
 * types, adds a result receiver on every connection init and forwards each disconnect to SESSION.
 * request builds SkinData from an appearance and applies it locally at once. It then splits the
 * encoded bytes into fragment payloads and returns a future that SESSION completes when the
 * server's result for that request arrives.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.render.BedrockPlayerSkins;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.draberia.viabedrock.api.model.NativeSkinChange;
import net.draberia.viabedrock.api.model.NativeSkinFragment;
import net.draberia.viabedrock.protocol.model.SkinData;

public final class BedrockSkinChange {
    /**
     * Keyed by network connection, so each result is matched against requests begun on the same
     * connection.
     */
    private static final SkinChangeSession<Connection> SESSION = new SkinChangeSession<>();

    private BedrockSkinChange() {
    }

    public static void register() {
        PayloadTypeRegistry.serverboundPlay().register(NativeSkinChangePayload.TYPE, NativeSkinChangePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(
                NativeSkinChangeResultPayload.TYPE,
                NativeSkinChangeResultPayload.CODEC
        );
        // A new receiver is registered on each connection init, bound to that connection's
        // listener.
        ClientPlayConnectionEvents.INIT.register((listener, client) -> ClientPlayNetworking.registerReceiver(
                NativeSkinChangeResultPayload.TYPE,
                (payload, context) -> client.execute(() -> {
                    // Ignore results that arrive after the connection changed
                    if (client.getConnection() == listener) {
                        // Completes the pending request whose UUID the server echoes, using the
                        // server's confirmed flag.
                        SESSION.complete(listener.getConnection(), payload.result().request(), payload.result().confirmed());
                    }
                })
        ));
        ClientPlayConnectionEvents.DISCONNECT.register(
                (listener, client) -> SESSION.disconnect(listener.getConnection())
        );
    }

    /**
     * Requires an active connection and player, and a server that accepts the skin payload.
     */
    public static boolean available() {
        final Minecraft client = Minecraft.getInstance();
        return client.getConnection() != null
                && client.player != null
                && ClientPlayNetworking.canSend(NativeSkinChangePayload.TYPE);
    }

    /**
     * Returns null rather than a future when sending is impossible, so callers must check for
     * null. The checks are those of available().
     */
    public static CompletableFuture<Boolean> request(final BedrockAppearanceStore.Appearance appearance) {
        if (!available()) {
            return null;
        }
        // Not null, because available() has just checked the connection.
        final ClientPacketListener listener = Minecraft.getInstance().getConnection();
        final Connection owner = listener.getConnection();
        final UUID request = UUID.randomUUID();
        // The future is created before any fragment is sent, so a quick reply can already find its
        // request.
        final CompletableFuture<Boolean> confirmation = SESSION.begin(owner, request);
        try {
            // Without a persona the vanilla skin geometry identifier is passed; with one an empty
            // string is passed.
            final SkinData skin = appearance.skinData(
                    appearance.persona() == null ? BedrockVanillaSkins.geometry().toString() : ""
            );
            final byte[] encoded = NativeSkinFragment.encode(skin);
            // The skin is applied locally before the server has confirmed it.
            BedrockPlayerSkins.accept(owner, listener.getLocalGameProfile().id(), skin);
            NativeSkinChange.split(
                    request,
                    encoded,
                    fragment -> ClientPlayNetworking.send(new NativeSkinChangePayload(fragment))
            );
        } catch (final RuntimeException failure) {
            // On failure the future is completed with false, so the caller gets a finished future
            // rather than an exception.
            SESSION.complete(owner, request, false);
            ViaFabricPlusBedrock.impl().logger().warn("Could not request live Bedrock skin", failure);
        }
        // May already be completed with false if encoding or sending failed.
        return confirmation;
    }
}
