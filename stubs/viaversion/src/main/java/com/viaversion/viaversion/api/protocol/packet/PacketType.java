// Working replacement of the packet library's PacketType: one packet of a protocol, with its id and state.
package com.viaversion.viaversion.api.protocol.packet;

public interface PacketType {

    int getId();

    String getName();

    Direction direction();

    default State state() {
        return State.PLAY;
    }
}
