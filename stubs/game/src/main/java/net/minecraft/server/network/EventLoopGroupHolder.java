// Stand-in for the game's network event loops (plain): one NIO group of daemon threads, created on first use.
package net.minecraft.server.network;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.util.concurrent.DefaultThreadFactory;

public final class EventLoopGroupHolder {
    private static EventLoopGroupHolder nio;

    private final EventLoopGroup group;

    private EventLoopGroupHolder(final EventLoopGroup group) {
        this.group = group;
    }

    /**
     * The stand-in has no native transport; both choices give the NIO group.
     */
    public static synchronized EventLoopGroupHolder remote(final boolean nativeTransport) {
        if (nio == null) {
            nio = new EventLoopGroupHolder(new MultiThreadIoEventLoopGroup(0, new DefaultThreadFactory("Netty Client IO", true), NioIoHandler.newFactory()));
        }
        return nio;
    }

    public EventLoopGroup eventLoopGroup() {
        return this.group;
    }
}
