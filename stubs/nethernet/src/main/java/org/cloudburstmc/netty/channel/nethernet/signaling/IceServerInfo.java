// Plain stand-in for the NetherNet transport's ICE server entry (org.cloudburstmc.netty.channel.nethernet).
package org.cloudburstmc.netty.channel.nethernet.signaling;

/**
 * A STUN or TURN server offered by signaling; the project only passes lists of them on.
 */
public final class IceServerInfo {
}
