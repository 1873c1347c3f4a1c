/*
 * Keeps one future per skin change request, grouped by connection. begin registers a future,
 * complete settles one future with the server's answer, and disconnect settles every future still
 * open on a connection with false. The map changes under the instance lock, but futures are
 * completed after the lock is released, so callbacks chained on them never run while it is held.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Pending skin change requests per connection. A result completes its request once; a disconnect
 * completes every request of that connection as unconfirmed.
 */
final class SkinChangeSession<C> {
    private final Map<C, Map<UUID, CompletableFuture<Boolean>>> pending = new HashMap<>();

    synchronized CompletableFuture<Boolean> begin(final C connection, final UUID request) {
        final CompletableFuture<Boolean> future = new CompletableFuture<>();
        this.pending.computeIfAbsent(connection, key -> new HashMap<>()).put(request, future);
        return future;
    }

    void complete(final C connection, final UUID request, final boolean confirmed) {
        final CompletableFuture<Boolean> future;
        synchronized (this) {
            final Map<UUID, CompletableFuture<Boolean>> requests = this.pending.get(connection);
            // An unknown connection or request id, or a second result for the same request,
            // changes nothing and is ignored.
            if (requests == null || (future = requests.remove(request)) == null) return;
            // A connection whose last request is settled is dropped, so the outer map holds only
            // connections with open requests.
            if (requests.isEmpty()) this.pending.remove(connection);
        }
        future.complete(confirmed);
    }

    void disconnect(final C connection) {
        final Map<UUID, CompletableFuture<Boolean>> requests;
        synchronized (this) {
            requests = this.pending.remove(connection);
        }
        // The whole inner map was removed under the lock, so a result arriving later for one of
        // these requests finds nothing to complete.
        if (requests != null) requests.values().forEach(future -> future.complete(false));
    }
}
