// Working replacement of the packet library's State: the connection's protocol state.
package com.viaversion.viaversion.api.protocol.packet;

public enum State {
    HANDSHAKE,
    STATUS,
    LOGIN,
    CONFIGURATION,
    PLAY
}
