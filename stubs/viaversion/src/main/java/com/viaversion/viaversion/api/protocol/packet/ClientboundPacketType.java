// Working replacement of the packet library's ClientboundPacketType: a packet that goes to the client.
package com.viaversion.viaversion.api.protocol.packet;

public interface ClientboundPacketType extends PacketType {

    @Override
    default Direction direction() {
        return Direction.CLIENTBOUND;
    }
}
