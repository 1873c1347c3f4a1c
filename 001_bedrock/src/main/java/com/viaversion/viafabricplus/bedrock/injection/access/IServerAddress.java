package com.viaversion.viafabricplus.bedrock.injection.access;

import java.net.SocketAddress;

/**
 * Carries the NetherNet address a server address stands for; null for an ordinary host and port.
 */
public interface IServerAddress {
    SocketAddress viaFabricPlusBedrock$getNetherNetAddress();

    void viaFabricPlusBedrock$setNetherNetAddress(SocketAddress address);
}
