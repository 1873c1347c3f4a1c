// Plain stand-in for the NetherNet transport's constants and packet helpers (org.cloudburstmc.netty.channel.nethernet).
package org.cloudburstmc.netty.channel.nethernet;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

/**
 * Signal messages and LAN discovery packets. The stand-in does not encrypt discovery packets:
 * they pass through unchanged.
 */
public final class NetherNetConstants {
    private NetherNetConstants() {
    }

    public static String buildSignalConnectResponse(final String connectionId, final String description) {
        return "CONNECTRESPONSE " + connectionId + " " + description;
    }

    public static byte[] encryptDiscoveryPacket(final ByteBuf data) throws Exception {
        return ByteBufUtil.getBytes(data);
    }

    /**
     * A new buffer the caller releases, or null for an empty packet.
     */
    public static ByteBuf decryptDiscoveryPacket(final ByteBuf data) throws Exception {
        return data.isReadable() ? Unpooled.copiedBuffer(data) : null;
    }
}
