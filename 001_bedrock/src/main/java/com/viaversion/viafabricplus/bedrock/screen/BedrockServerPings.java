/*
 * Holds ping results for a server list. `ping` starts at most one request per server id that has
 * an address and is not already pending. Each result is handed to `gameThread`, where it frees the
 * id and stores any non-null status. Every callback captures the `catalog` counter when it starts.
 * `restart` bumps that counter so older callbacks do nothing, and clears `pending` so the ids can
 * be pinged again; `clear` also drops the stored statuses.
 */
package com.viaversion.viafabricplus.bedrock.screen;

import com.viaversion.viafabricplus.bedrock.servers.BedrockServerCatalog;
import com.viaversion.viafabricplus.bedrock.servers.BedrockServerStatus;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

/**
 * Ping state guarded by a catalog generation: after a restart, responses
 * that are still in flight are ignored.
 */
final class BedrockServerPings {
    private final Function<BedrockServerCatalog.Server, CompletableFuture<BedrockServerStatus.Status>> ping;
    private final Executor gameThread;
    private final Map<String, BedrockServerStatus.Status> statuses = new HashMap<>();
    private final Set<String> pending = new HashSet<>();
    private int catalog;

    BedrockServerPings(final Function<BedrockServerCatalog.Server, CompletableFuture<BedrockServerStatus.Status>> ping,
            final Executor gameThread) {
        this.ping = ping;
        this.gameThread = gameThread;
    }

    void ping(final List<BedrockServerCatalog.Server> servers) {
        final int current = catalog;
        for (final BedrockServerCatalog.Server server : servers) {
            // `pending.add` returns false for an id already in flight, so repeated calls do not
            // stack duplicate pings.
            if (!server.hasAddress() || !pending.add(server.id())) continue;
            ping.apply(server).whenComplete((status, throwable) -> gameThread.execute(() -> {
                if (current != catalog) return;
                pending.remove(server.id());
                // A failed ping (null status) keeps the previous status and only frees the id for
                // the next round.
                if (status != null) statuses.put(server.id(), status);
            }));
        }
    }

    void restart() {
        catalog++;
        pending.clear();
    }

    void clear() {
        restart();
        statuses.clear();
    }

    @Nullable
    BedrockServerStatus.Status status(final String id) {
        return statuses.get(id);
    }
}
