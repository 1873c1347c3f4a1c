// Stand-in for the game's class net.minecraft.server.packs.resources.SimplePreparableReloadListener: prepare off-thread, apply on the game thread.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.util.profiling.ProfilerFiller;

public abstract class SimplePreparableReloadListener<T> implements PreparableReloadListener {
    @Override
    public final CompletableFuture<Void> reload(final ResourceManager resources, final Executor backgroundExecutor, final Executor gameExecutor) {
        // Runs apply straight after prepare; the game first waits at the shared reload barrier, so
        // every listener finishes preparing before any applies.
        return CompletableFuture.supplyAsync(() -> prepare(resources, ProfilerFiller.EMPTY), backgroundExecutor)
                .thenAcceptAsync(prepared -> apply(prepared, resources, ProfilerFiller.EMPTY), gameExecutor);
    }

    protected abstract T prepare(ResourceManager resources, ProfilerFiller profiler);

    protected abstract void apply(T prepared, ResourceManager resources, ProfilerFiller profiler);
}
