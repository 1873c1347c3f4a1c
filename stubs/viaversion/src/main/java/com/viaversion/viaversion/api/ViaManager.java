// Working replacement of the packet library's ViaManager: holds the connection manager.
package com.viaversion.viaversion.api;

import com.viaversion.viaversion.api.connection.ConnectionManager;

public final class ViaManager {

    private final ConnectionManager connectionManager = new ConnectionManager();

    public ConnectionManager getConnectionManager() {
        return this.connectionManager;
    }
}
