// Working replacement of the packet library's ClientboundPackets1_21_11: the Java client's play packets this project sends, with their ids.
package com.viaversion.viaversion.protocols.v1_21_9to1_21_11.packet;

import com.viaversion.viaversion.api.protocol.packet.ClientboundPacketType;

public enum ClientboundPackets1_21_11 implements ClientboundPacketType {
    SET_PASSENGERS(0x6B);

    private final int id;

    ClientboundPackets1_21_11(final int id) {
        this.id = id;
    }

    @Override
    public int getId() {
        return this.id;
    }

    @Override
    public String getName() {
        return this.name();
    }
}
