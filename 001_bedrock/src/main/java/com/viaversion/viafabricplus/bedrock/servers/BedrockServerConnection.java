package com.viaversion.viafabricplus.bedrock.servers;

import com.viaversion.viafabricplus.bedrock.protocoltranslator.network.BedrockConnectionUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.draberia.minecraftauth.bedrock.BedrockAuthManager;

/**
 * Joins a catalogue server over NetherNet with the Bedrock version forced, from the client thread.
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
                BedrockConnectionUtil.connectNetherNet(InetSocketAddress.createUnresolved(server.host(), server.port()));
                joined.complete(null);
            } catch (final RuntimeException exception) {
                joined.completeExceptionally(exception);
            }
        });
        return joined;
    }
}
