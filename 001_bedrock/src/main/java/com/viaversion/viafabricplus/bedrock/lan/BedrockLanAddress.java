package com.viaversion.viafabricplus.bedrock.lan;

import java.net.SocketAddress;
import java.util.Objects;

/**
 * The NetherNet address of a LAN world, with the sign-in mode the player chose for it. Two
 * addresses are equal when they name the same world network id and mode.
 */
public final class BedrockLanAddress extends SocketAddress {
    private final BedrockLanWorld world;
    private final BedrockLanWorld.AuthMode authMode;

    public BedrockLanAddress(final BedrockLanWorld world, final BedrockLanWorld.AuthMode authMode) {
        this.world = world;
        this.authMode = authMode;
    }

    public BedrockLanWorld world() {
        return this.world;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof BedrockLanAddress address && address.world.networkId() == this.world.networkId() && address.authMode == this.authMode;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.world.networkId(), this.authMode);
    }

    @Override
    public String toString() {
        return "nethernet:" + Long.toUnsignedString(this.world.networkId()) + "@" + this.world.responder();
    }
}
