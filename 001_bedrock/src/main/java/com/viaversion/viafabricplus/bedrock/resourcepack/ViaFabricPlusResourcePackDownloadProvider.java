/*
 * Answers the Bedrock translator's resource pack question. If the settings hold a preset choice,
 * it returns that at once. Otherwise it opens the prompt screen on the client thread and returns a
 * future that completes when the player clicks. On the prompted path, choosing LEAVE also
 * disconnects the client connection found in the user's channel pipeline.
 */
package com.viaversion.viafabricplus.bedrock.resourcepack;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.draberia.viabedrock.protocol.provider.ResourcePackDownloadProvider;

public final class ViaFabricPlusResourcePackDownloadProvider extends ResourcePackDownloadProvider {

    @Override
    public CompletableFuture<Choice> choose(final UserConnection user, final Offer offer) {
        // A null choice from this setting means the player is asked each time.
        final Choice automatic = ViaFabricPlusBedrock.impl().settings().resourcePackDownloads().value().choice();
        if (automatic != null) return CompletableFuture.completedFuture(automatic);

        final var choice = new CompletableFuture<Choice>();
        Minecraft.getInstance().execute(() -> BedrockResourcePackPromptScreen.open(offer, choice));
        return choice.thenApply(chosen -> {
            if (chosen == Choice.LEAVE) {
                // The Connection handler is looked up in the channel pipeline; if it is absent, no
                // disconnect happens but the choice is still returned.
                final Connection network = user.getChannel().pipeline().get(Connection.class);
                if (network != null) network.disconnect(Component.translatable("multiplayer.requiredTexturePrompt.disconnect"));
            }
            return chosen;
        });
    }

}
