// Working replacement of the packet library's ViaManager: holds the connection manager and the providers.
package com.viaversion.viaversion.api;

import com.viaversion.viaversion.api.connection.ConnectionManager;
import com.viaversion.viaversion.api.platform.providers.ViaProviders;

public final class ViaManager {

    private final ConnectionManager connectionManager = new ConnectionManager();
    private final ViaProviders providers = new ViaProviders();

    public ConnectionManager getConnectionManager() {
        return this.connectionManager;
    }

    public ViaProviders getProviders() {
        return this.providers;
    }
}
