// Stand-in for the game's interface net.minecraft.server.packs.resources.PreparableReloadListener.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public interface PreparableReloadListener {
    /**
     * Takes no barrier argument, unlike the game.
     */
    CompletableFuture<Void> reload(ResourceManager resources, Executor backgroundExecutor, Executor gameExecutor);
}
