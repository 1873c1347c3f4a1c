// Plain stand-in for the NetherNet transport's channel options (org.cloudburstmc.netty.channel.nethernet).
package org.cloudburstmc.netty.channel.nethernet.config;

import io.netty.channel.ChannelOption;

public final class NetherChannelOption {
    public static final ChannelOption<Integer> NETHER_CLIENT_HANDSHAKE_TIMEOUT_MS = ChannelOption.valueOf("NETHER_CLIENT_HANDSHAKE_TIMEOUT_MS");
    public static final ChannelOption<Integer> NETHER_CLIENT_MAX_HANDSHAKE_ATTEMPTS = ChannelOption.valueOf("NETHER_CLIENT_MAX_HANDSHAKE_ATTEMPTS");

    private NetherChannelOption() {
    }
}
