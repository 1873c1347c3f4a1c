// Plain stand-in for the NetherNet transport's client signaling (org.cloudburstmc.netty.channel.nethernet).
package org.cloudburstmc.netty.channel.nethernet.signaling;

import java.net.SocketAddress;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * The client side of signaling: connects to the remote peer's signaling endpoint, giving the ICE
 * servers to use, and sends this side's session description.
 */
public interface NetherNetClientSignaling extends NetherNetSignaling {
    boolean usesTrickleIce();

    CompletableFuture<List<IceServerInfo>> connect(SocketAddress remoteAddress);

    void sendDescription(String targetNetworkId, String description);
}
