/*
 * Answers an ACTIVATE container action for one menu and sequence on CHANNEL, saying whether the
 * translator accepted it. The wire form is a VarInt menu id, a VarLong sequence and a boolean, in
 * that order, and read fails on trailing bytes.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

/**
 * The translator's answer to an ACTIVATE NativeContainerAction of a menu and sequence.
 */
public record NativeContainerStatus(int menuId, long sequence, boolean accepted) {

    public static final String CHANNEL = "viabedrock:native_container_status_v1";

    public static final Type<NativeContainerStatus> TYPE = new Type<>(NativeContainerStatus.class) {
        @Override
        public NativeContainerStatus read(final ByteBuf buffer) {
            // Constructor arguments are evaluated left to right, which gives the menuId, sequence,
            // accepted order that write mirrors.
            final NativeContainerStatus value = new NativeContainerStatus(Types.VAR_INT.readPrimitive(buffer), Types.VAR_LONG.readPrimitive(buffer), buffer.readBoolean());
            if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected native container status fields");
            return value;
        }

        @Override
        public void write(final ByteBuf buffer, final NativeContainerStatus value) {
            Types.VAR_INT.writePrimitive(buffer, value.menuId);
            Types.VAR_LONG.writePrimitive(buffer, value.sequence);
            buffer.writeBoolean(value.accepted);
        }
    };
}
