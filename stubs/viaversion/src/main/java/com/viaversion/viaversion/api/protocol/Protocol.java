// Working replacement of the packet library's Protocol: one translation step that a connection's packets pass through.
package com.viaversion.viaversion.api.protocol;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.Direction;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.exception.InformativeException;

public interface Protocol {

    /** Called once when the protocol is added to a connection's pipeline. */
    default void init(final UserConnection connection) {
    }

    /** Runs the handler registered for the wrapper's packet, if any; a cancelled wrapper is dropped by the caller. */
    void transform(Direction direction, State state, PacketWrapper wrapper) throws InformativeException;
}
