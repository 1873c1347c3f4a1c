// Working replacement of the packet library's Direction: which way a packet travels.
package com.viaversion.viaversion.api.protocol.packet;

public enum Direction {
    SERVERBOUND,
    CLIENTBOUND
}
