package com.viaversion.viafabricplus.bedrock.servers;

import com.viaversion.viafabricplus.injection.access.core.IServerData;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.draberia.minecraftauth.bedrock.BedrockAuthManager;
import net.draberia.viabedrock.api.BedrockProtocolVersion;

/**
 * Joins a catalogue server with the Bedrock version forced, from the client thread.
 */
public final class BedrockServerConnection {

    private BedrockServerConnection() {
    }

    /**
     * Completes once the connect screen is open; fails for a server without a host and port, which
     * can only be reached through its experience.
     */
    public static CompletableFuture<Void> join(final BedrockAuthManager account, final BedrockServerCatalog.Server server) {
        if (!server.hasAddress()) {
            return CompletableFuture.failedFuture(new IOException("Bedrock server " + server.name() + " has no address"));
        }
        final CompletableFuture<Void> joined = new CompletableFuture<>();
        final Minecraft minecraft = Minecraft.getInstance();
        minecraft.execute(() -> {
            try {
                final ServerAddress address = new ServerAddress(server.host(), server.port());
                final ServerData entry = new ServerData(server.name(), address.toString(), ServerData.Type.OTHER);
                ((IServerData) entry).viaFabricPlus$forceVersion(BedrockProtocolVersion.BEDROCK_LATEST);
                ConnectScreen.startConnecting(minecraft.gui.screen(), minecraft, address, entry, false, null);
                joined.complete(null);
            } catch (final RuntimeException exception) {
                joined.completeExceptionally(exception);
            }
        });
        return joined;
    }
}
