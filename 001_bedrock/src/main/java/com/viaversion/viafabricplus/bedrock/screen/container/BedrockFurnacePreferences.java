package com.viaversion.viafabricplus.bedrock.screen.container;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.draberia.viabedrock.protocol.model.FurnaceOptions;

/** Sends the cooking recipe book preferences, on the current connection only. */
final class BedrockFurnacePreferences {
    private BedrockFurnacePreferences() {
    }

    /** Whether the translator of this connection takes preference changes. */
    static boolean available(final Connection connection) {
        final var listener = Minecraft.getInstance().getConnection();
        return connection != null && listener != null && listener.getConnection() == connection
            && connection.isConnected() && ClientPlayNetworking.canSend(NativeFurnacePreferencesPayload.TYPE);
    }

    /** False when nothing could be sent. */
    static boolean change(final Connection connection, final FurnaceOptions options) {
        if (!available(connection)) return false;
        ClientPlayNetworking.send(new NativeFurnacePreferencesPayload(options));
        return true;
    }
}
