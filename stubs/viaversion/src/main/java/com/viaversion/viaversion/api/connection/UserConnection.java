// Working replacement of the packet library's UserConnection: one connection's storages, states and protocols, and its two directions on its channel.
package com.viaversion.viaversion.api.connection;

import com.viaversion.viaversion.api.protocol.packet.Direction;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.exception.InformativeException;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The channel is the game client's connection to the server: a packet for the server is written to it, a packet for
 * the client is fired into its pipeline as a read.
 */
public class UserConnection {

    private final Channel channel;
    private final Map<Class<?>, StorableObject> storedObjects = new ConcurrentHashMap<>();
    private final ProtocolInfo protocolInfo = new ProtocolInfo(this);

    public UserConnection(final Channel channel) {
        this.channel = channel;
    }

    public <T extends StorableObject> T get(final Class<T> objectClass) {
        return objectClass.cast(this.storedObjects.get(objectClass));
    }

    public boolean has(final Class<? extends StorableObject> objectClass) {
        return this.storedObjects.containsKey(objectClass);
    }

    public void put(final StorableObject object) {
        final StorableObject previous = this.storedObjects.put(object.getClass(), object);
        if (previous != null && previous != object) {
            previous.onRemove();
        }
    }

    public <T extends StorableObject> T remove(final Class<T> objectClass) {
        final StorableObject removed = this.storedObjects.remove(objectClass);
        if (removed != null) {
            removed.onRemove();
        }
        return objectClass.cast(removed);
    }

    public void clearStoredObjects() {
        for (final Class<?> key : this.storedObjects.keySet()) {
            final StorableObject removed = this.storedObjects.remove(key);
            if (removed != null) {
                removed.onRemove();
            }
        }
    }

    public ProtocolInfo getProtocolInfo() {
        return this.protocolInfo;
    }

    public Channel getChannel() {
        return this.channel;
    }

    /** Hands a finished packet (var-int id, then its fields) to the client side. */
    public void sendRawPacket(final ByteBuf packet) {
        this.channel.pipeline().fireChannelRead(packet);
    }

    /** Hands a finished packet (var-int id, then its fields) to the server side. */
    public void sendRawPacketToServer(final ByteBuf packet) {
        this.channel.writeAndFlush(packet);
    }

    /** Runs a packet from the server through the protocols; rewrites it in place, false when it was cancelled. */
    public boolean transformClientbound(final ByteBuf packet) throws InformativeException {
        return this.transform(Direction.CLIENTBOUND, packet);
    }

    /** Runs a packet from the client through the protocols; rewrites it in place, false when it was cancelled. */
    public boolean transformServerbound(final ByteBuf packet) throws InformativeException {
        return this.transform(Direction.SERVERBOUND, packet);
    }

    private boolean transform(final Direction direction, final ByteBuf packet) {
        final PacketWrapper wrapper = PacketWrapper.create(Types.VAR_INT.readPrimitive(packet), packet, this);
        if (!this.protocolInfo.getPipeline().transform(direction, wrapper)) {
            return false;
        }
        final ByteBuf output = packet.alloc().buffer();
        try {
            wrapper.writeToBuffer(output);
            packet.clear().writeBytes(output);
        } finally {
            output.release();
        }
        return true;
    }
}
