// Stand-in for the host mod's server version detection; with no network it keeps the client's version.
package com.viaversion.viafabricplus.protocoltranslator.util;

import java.net.InetSocketAddress;

import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

public final class ProtocolVersionDetector {

    private ProtocolVersionDetector() {
    }

    public static ProtocolVersion get(final ServerAddress serverAddress, final InetSocketAddress socketAddress, final ProtocolVersion clientVersion) {
        return clientVersion;
    }
}
