// Plain stand-in for the NetherNet transport's client channel (org.cloudburstmc.netty.channel.nethernet).
package org.cloudburstmc.netty.channel.nethernet;

import io.netty.channel.AbstractChannel;
import io.netty.channel.Channel;

/**
 * The client side of a NetherNet (WebRTC) connection; the project only checks for it.
 */
public abstract class NetherNetClientChannel extends AbstractChannel {
    protected NetherNetClientChannel(final Channel parent) {
        super(parent);
    }
}
