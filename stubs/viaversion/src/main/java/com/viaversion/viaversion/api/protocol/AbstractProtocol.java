// Working replacement of the packet library's AbstractProtocol: packet handlers registered by packet type and run by id and state; a packet with none is dropped.
package com.viaversion.viaversion.api.protocol;

import com.viaversion.viaversion.api.protocol.packet.ClientboundPacketType;
import com.viaversion.viaversion.api.protocol.packet.Direction;
import com.viaversion.viaversion.api.protocol.packet.PacketType;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.protocol.packet.ServerboundPacketType;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.protocol.remapper.PacketHandler;
import com.viaversion.viaversion.exception.CancelException;
import com.viaversion.viaversion.exception.InformativeException;
import java.util.HashMap;
import java.util.Map;

/**
 * @param <CU> clientbound packets as they come from the server
 * @param <CM> clientbound packets as this protocol hands them on to the client
 * @param <SM> serverbound packets as they come from the client
 * @param <SU> serverbound packets as this protocol hands them on to the server
 */
public abstract class AbstractProtocol<CU extends ClientboundPacketType, CM extends ClientboundPacketType, SM extends ServerboundPacketType, SU extends ServerboundPacketType> implements Protocol {

    private final Map<Key, Mapping> clientbound = new HashMap<>();
    private final Map<Key, Mapping> serverbound = new HashMap<>();
    private boolean initialized;

    protected AbstractProtocol() {
    }

    /** Registers the protocol's packets once; later calls do nothing. */
    public final void initialize() {
        if (!this.initialized) {
            this.initialized = true;
            this.registerPackets();
        }
    }

    protected void registerPackets() {
    }

    /** On a clientbound {@code packetType}, turns it into {@code mappedPacketType} (unless null) and runs the handler. */
    public void registerClientbound(final CU packetType, final CM mappedPacketType, final PacketHandler handler) {
        this.clientbound.put(new Key(packetType.state(), packetType.getId()), new Mapping(mappedPacketType, handler));
    }

    /** On a serverbound {@code packetType}, turns it into {@code mappedPacketType} (unless null) and runs the handler. */
    public void registerServerbound(final SM packetType, final SU mappedPacketType, final PacketHandler handler) {
        this.serverbound.put(new Key(packetType.state(), packetType.getId()), new Mapping(mappedPacketType, handler));
    }

    @Override
    public void transform(final Direction direction, final State state, final PacketWrapper wrapper) throws InformativeException {
        final Mapping mapping = (direction == Direction.CLIENTBOUND ? this.clientbound : this.serverbound).get(new Key(state, wrapper.getId()));
        if (mapping == null) {
            wrapper.cancel();
            return;
        }
        if (mapping.mappedType != null) {
            wrapper.setPacketType(mapping.mappedType);
        }
        if (mapping.handler == null) {
            return;
        }
        try {
            mapping.handler.handle(wrapper);
        } catch (final CancelException e) {
            wrapper.cancel();
        } catch (final InformativeException e) {
            throw e.set("Protocol", this.getClass().getSimpleName()).set("Direction", direction);
        } catch (final RuntimeException e) {
            throw new InformativeException(e).set("Protocol", this.getClass().getSimpleName()).set("Direction", direction).set("Packet ID", wrapper.getId());
        }
    }

    private record Key(State state, int id) {
    }

    private record Mapping(PacketType mappedType, PacketHandler handler) {
    }
}
