// Working replacement of the packet library's ConnectionManager: the connections that are open now.
package com.viaversion.viaversion.api.connection;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ConnectionManager {

    private final Set<UserConnection> connections = ConcurrentHashMap.newKeySet();

    public void onConnect(final UserConnection connection) {
        this.connections.add(connection);
    }

    public void onDisconnect(final UserConnection connection) {
        this.connections.remove(connection);
    }

    public Set<UserConnection> getConnections() {
        return Collections.unmodifiableSet(this.connections);
    }
}
