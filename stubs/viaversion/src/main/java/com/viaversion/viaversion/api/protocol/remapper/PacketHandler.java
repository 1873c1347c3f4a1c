// Working replacement of the packet library's PacketHandler: the code a protocol runs on one packet.
package com.viaversion.viaversion.api.protocol.remapper;

import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.exception.InformativeException;

@FunctionalInterface
public interface PacketHandler {

    void handle(PacketWrapper wrapper) throws InformativeException;
}
