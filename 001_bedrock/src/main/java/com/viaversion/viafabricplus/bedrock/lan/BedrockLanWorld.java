/*
 * One discovered LAN world as parsed from its advertisement; compatible requires an exact protocol
 * match.
 */
package com.viaversion.viafabricplus.bedrock.lan;

import java.net.InetSocketAddress;

import org.jetbrains.annotations.Nullable;

public record BedrockLanWorld(
    InetSocketAddress responder,
    long networkId,
    String name,
    String version,
    int protocol,
    int players,
    int maxPlayers,
    boolean acceptsOnlineAuth,
    boolean acceptsSelfSignedAuth,
    @Nullable String nonce
) {
    public enum AuthMode {ONLINE, SELF_SIGNED}

    public boolean compatible(final int supportedProtocol) {
        return protocol == supportedProtocol;
    }

    public boolean full() {
        // A zero or negative limit never counts as full; with 5 of 5 players the world is full.
        return maxPlayers > 0 && players >= maxPlayers;
    }
}
