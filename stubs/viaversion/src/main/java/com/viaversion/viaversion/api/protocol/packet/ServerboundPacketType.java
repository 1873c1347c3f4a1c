// Working replacement of the packet library's ServerboundPacketType: a packet that goes to the server.
package com.viaversion.viaversion.api.protocol.packet;

public interface ServerboundPacketType extends PacketType {

    @Override
    default Direction direction() {
        return Direction.SERVERBOUND;
    }
}
