// Working replacement of the packet library's PacketWrapper: one packet's fields, read from its input and written in order, then sent on its connection.
package com.viaversion.viaversion.api.protocol.packet;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.Protocol;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.exception.InformativeException;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class PacketWrapper {

    private final ByteBuf inputBuffer;
    private final UserConnection user;
    private final List<Value> packetValues = new ArrayList<>();
    private final Deque<Value> readableObjects = new ArrayDeque<>();
    private PacketType packetType;
    private int id;
    private boolean cancelled;

    private PacketWrapper(final PacketType packetType, final int id, final ByteBuf inputBuffer, final UserConnection user) {
        this.packetType = packetType;
        this.id = id;
        this.inputBuffer = inputBuffer;
        this.user = user;
    }

    public static PacketWrapper create(final PacketType packetType, final UserConnection user) {
        return create(packetType, null, user);
    }

    public static PacketWrapper create(final PacketType packetType, final ByteBuf inputBuffer, final UserConnection user) {
        return new PacketWrapper(packetType, packetType == null ? -1 : packetType.getId(), inputBuffer, user);
    }

    /** A wrapper around a raw packet whose var-int id has already been read from {@code inputBuffer}. */
    public static PacketWrapper create(final int packetId, final ByteBuf inputBuffer, final UserConnection user) {
        return new PacketWrapper(null, packetId, inputBuffer, user);
    }

    public <T> T read(final Type<T> type) throws InformativeException {
        if (!this.readableObjects.isEmpty()) {
            final Value value = this.readableObjects.poll();
            if (value.type != type && !type.getOutputClass().isInstance(value.value) && value.value != null) {
                throw new InformativeException(new IllegalStateException("Unable to read type " + type.getTypeName() + ", found " + value.type.getTypeName()))
                    .set("Type", type.getTypeName()).set("Packet ID", this.id);
            }
            @SuppressWarnings("unchecked") final T cast = (T) value.value;
            return cast;
        }
        if (this.inputBuffer == null) {
            throw new InformativeException(new IllegalStateException("This packet has no input to read from")).set("Type", type.getTypeName()).set("Packet ID", this.id);
        }
        try {
            return type.read(this.inputBuffer);
        } catch (final InformativeException e) {
            throw e;
        } catch (final RuntimeException e) {
            throw new InformativeException(e).set("Type", type.getTypeName()).set("Packet ID", this.id).set("Packet Type", this.packetType);
        }
    }

    public <T> void write(final Type<T> type, final T value) {
        this.packetValues.add(new Value(type, value));
    }

    public <T> T passthrough(final Type<T> type) throws InformativeException {
        final T value = this.read(type);
        this.write(type, value);
        return value;
    }

    /** The {@code index}-th value of this type written so far. */
    public <T> T get(final Type<T> type, final int index) throws InformativeException {
        int found = 0;
        for (final Value value : this.packetValues) {
            if (value.type == type && found++ == index) {
                @SuppressWarnings("unchecked") final T cast = (T) value.value;
                return cast;
            }
        }
        throw new InformativeException(new ArrayIndexOutOfBoundsException("Could not find type " + type.getTypeName() + " at " + index)).set("Type", type.getTypeName()).set("Index", index);
    }

    /** Replaces the {@code index}-th value of this type written so far. */
    public <T> void set(final Type<T> type, final int index, final T object) throws InformativeException {
        int found = 0;
        for (final Value value : this.packetValues) {
            if (value.type == type && found++ == index) {
                value.value = object;
                return;
            }
        }
        throw new InformativeException(new ArrayIndexOutOfBoundsException("Could not find type " + type.getTypeName() + " at " + index)).set("Type", type.getTypeName()).set("Index", index);
    }

    /** Makes the values written so far readable again, ahead of the rest of the input. */
    public void resetReader() {
        for (int i = this.packetValues.size() - 1; i >= 0; i--) {
            this.readableObjects.addFirst(this.packetValues.get(i));
        }
        this.packetValues.clear();
    }

    /** Drops every value written so far and, where there is input, the input still unread. */
    public void clearPacket() {
        this.readableObjects.clear();
        this.packetValues.clear();
        if (this.inputBuffer != null) {
            this.inputBuffer.skipBytes(this.inputBuffer.readableBytes());
        }
    }

    /** Writes the id (unless -1), the written values, the values read back but not read, and the unread input. */
    public void writeToBuffer(final ByteBuf buffer) throws InformativeException {
        if (this.id != -1) {
            Types.VAR_INT.writePrimitive(buffer, this.id);
        }
        for (final Value value : this.readableObjects) {
            this.writeValue(buffer, value);
        }
        this.readableObjects.clear();
        for (final Value value : this.packetValues) {
            this.writeValue(buffer, value);
        }
        if (this.inputBuffer != null) {
            buffer.writeBytes(this.inputBuffer, this.inputBuffer.readerIndex(), this.inputBuffer.readableBytes());
        }
    }

    @SuppressWarnings("unchecked")
    private void writeValue(final ByteBuf buffer, final Value value) {
        try {
            ((Type<Object>) value.type).write(buffer, value.value);
        } catch (final RuntimeException e) {
            throw new InformativeException(e).set("Type", value.type.getTypeName()).set("Packet ID", this.id).set("Packet Type", this.packetType).set("Data", this.packetValues);
        }
    }

    /** Sends this packet towards the client, through the protocols of the connection that come after {@code protocol}. */
    public void send(final Class<? extends Protocol> protocol) throws InformativeException {
        this.sendTo(Direction.CLIENTBOUND, protocol);
    }

    /** Sends this packet towards the server, through the protocols of the connection that come after {@code protocol}. */
    public void sendToServer(final Class<? extends Protocol> protocol) throws InformativeException {
        this.sendTo(Direction.SERVERBOUND, protocol);
    }

    /** Like {@link #send}, but from a later turn of the connection's event loop. */
    public void scheduleSend(final Class<? extends Protocol> protocol) {
        this.schedule(() -> this.send(protocol));
    }

    /** Like {@link #sendToServer}, but from a later turn of the connection's event loop. */
    public void scheduleSendToServer(final Class<? extends Protocol> protocol) {
        this.schedule(() -> this.sendToServer(protocol));
    }

    private void schedule(final Runnable task) {
        if (this.user.getChannel() != null) {
            this.user.getChannel().eventLoop().execute(task);
        } else {
            task.run();
        }
    }

    private void sendTo(final Direction direction, final Class<? extends Protocol> protocol) {
        if (this.cancelled) {
            return;
        }
        final ByteBuf output = this.user.getChannel() == null ? Unpooled.buffer() : this.user.getChannel().alloc().buffer();
        try {
            this.writeToBuffer(output);
            final PacketWrapper forwarded = new PacketWrapper(this.packetType, Types.VAR_INT.readPrimitive(output), output, this.user);
            if (!this.user.getProtocolInfo().getPipeline().transform(direction, forwarded, protocol)) {
                output.release();
                return;
            }
            final ByteBuf packet = output.alloc().buffer();
            forwarded.writeToBuffer(packet);
            output.release();
            if (direction == Direction.CLIENTBOUND) {
                this.user.sendRawPacket(packet);
            } else {
                this.user.sendRawPacketToServer(packet);
            }
        } catch (final RuntimeException e) {
            if (output.refCnt() > 0) {
                output.release();
            }
            throw e;
        }
    }

    public void cancel() {
        this.cancelled = true;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public UserConnection user() {
        return this.user;
    }

    public PacketType getPacketType() {
        return this.packetType;
    }

    public void setPacketType(final PacketType packetType) {
        this.packetType = packetType;
        this.id = packetType == null ? -1 : packetType.getId();
    }

    public int getId() {
        return this.id;
    }

    public void setId(final int id) {
        this.packetType = null;
        this.id = id;
    }

    @Override
    public String toString() {
        return "PacketWrapper{type=" + this.packetType + ", id=" + this.id + ", values=" + this.packetValues + ", readable=" + this.readableObjects + "}";
    }

    private static final class Value {
        private final Type<?> type;
        private Object value;

        private Value(final Type<?> type, final Object value) {
            this.type = type;
            this.value = value;
        }

        @Override
        public String toString() {
            return this.type.getTypeName() + "=" + this.value;
        }
    }
}
