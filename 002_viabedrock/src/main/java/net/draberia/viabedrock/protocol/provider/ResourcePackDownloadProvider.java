package net.draberia.viabedrock.protocol.provider;

import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.concurrent.CompletableFuture;

/**
 * Decides which of the resource packs a server offers are downloaded.
 */
public class ResourcePackDownloadProvider {

    /**
     * By default every offered pack is downloaded.
     */
    public CompletableFuture<Choice> choose(final UserConnection user, final Offer offer) {
        return CompletableFuture.completedFuture(Choice.DOWNLOAD_ALL);
    }

    public enum Choice {
        DOWNLOAD_ALL,
        DOWNLOAD_REQUIRED,
        DOWNLOAD_NONE,
        LEAVE
    }

    /**
     * What the server offers: whether it requires its packs, whether required and optional packs
     * are among them, and the download sizes in bytes of all packs and of the required ones.
     */
    public record Offer(boolean serverRequired, boolean hasRequired, boolean hasOptional, long size, long requiredSize) {
    }

}
