// Working replacement of the packet library's ProtocolPipeline: a connection's protocols, client side first, run in each packet's direction.
package com.viaversion.viaversion.api.protocol;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.Direction;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.exception.InformativeException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ProtocolPipeline {

    private final UserConnection user;
    private final List<Protocol> protocols = new CopyOnWriteArrayList<>();

    public ProtocolPipeline(final UserConnection user) {
        this.user = user;
    }

    /** Adds a protocol on the server side of those already there and lets it set up the connection. */
    public void add(final Protocol protocol) {
        this.protocols.add(protocol);
        protocol.init(this.user);
    }

    public boolean contains(final Class<? extends Protocol> protocolClass) {
        return this.getProtocol(protocolClass) != null;
    }

    public <P extends Protocol> P getProtocol(final Class<P> protocolClass) {
        for (final Protocol protocol : this.protocols) {
            if (protocolClass.isInstance(protocol)) {
                return protocolClass.cast(protocol);
            }
        }
        return null;
    }

    public List<Protocol> pipes() {
        return List.copyOf(this.protocols);
    }

    /** Runs every protocol in the packet's direction; false when one cancelled it. */
    public boolean transform(final Direction direction, final PacketWrapper wrapper) throws InformativeException {
        return this.transform(direction, wrapper, null);
    }

    /**
     * Runs the protocols that come after {@code after} in the packet's direction (all of them when null,
     * none when it isn't in the pipeline):
     * clientbound from the server side to the client side, serverbound the other way. False when one cancelled it.
     */
    public boolean transform(final Direction direction, final PacketWrapper wrapper, final Class<? extends Protocol> after) throws InformativeException {
        final List<Protocol> pipes = this.pipes();
        int index = -1;
        if (after != null) {
            for (int i = 0; i < pipes.size(); i++) {
                if (after.isInstance(pipes.get(i))) {
                    index = i;
                    break;
                }
            }
        }
        if (direction == Direction.CLIENTBOUND) {
            final int start = after == null ? pipes.size() - 1 : index - 1;
            for (int i = start; i >= 0 && !wrapper.isCancelled(); i--) {
                pipes.get(i).transform(direction, this.user.getProtocolInfo().getServerState(), wrapper);
            }
        } else {
            final int start = after == null ? 0 : index == -1 ? pipes.size() : index + 1;
            for (int i = start; i < pipes.size() && !wrapper.isCancelled(); i++) {
                pipes.get(i).transform(direction, this.user.getProtocolInfo().getClientState(), wrapper);
            }
        }
        return !wrapper.isCancelled();
    }
}
