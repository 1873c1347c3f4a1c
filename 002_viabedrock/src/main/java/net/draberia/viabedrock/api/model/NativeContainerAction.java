package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

/**
 * The native screen of a menu and presentation sequence asks the translator to take over its
 * action scope (ACTIVATE), to give it back (DEACTIVATE), or to place one item into slot
 * (AUTO_PLACE_ONE). stateId is the Java menu state the client saw.
 */
public record NativeContainerAction(int menuId, long sequence, int stateId, Mode mode, int slot) {

    public static final String CHANNEL = "viabedrock:native_container_action_v1";

    public enum Mode { ACTIVATE, DEACTIVATE, AUTO_PLACE_ONE }

    public static final Type<NativeContainerAction> TYPE = new Type<>(NativeContainerAction.class) {
        @Override
        public NativeContainerAction read(final ByteBuf buffer) {
            final int menuId = Types.VAR_INT.readPrimitive(buffer);
            final long sequence = Types.VAR_LONG.readPrimitive(buffer);
            final int stateId = Types.VAR_INT.readPrimitive(buffer);
            final int mode = buffer.readUnsignedByte();
            if (mode >= Mode.values().length) throw new IllegalArgumentException("Unknown native container action");
            final NativeContainerAction value = new NativeContainerAction(menuId, sequence, stateId, Mode.values()[mode], Types.VAR_INT.readPrimitive(buffer));
            if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected native container action fields");
            return value;
        }

        @Override
        public void write(final ByteBuf buffer, final NativeContainerAction value) {
            Types.VAR_INT.writePrimitive(buffer, value.menuId);
            Types.VAR_LONG.writePrimitive(buffer, value.sequence);
            Types.VAR_INT.writePrimitive(buffer, value.stateId);
            buffer.writeByte(value.mode.ordinal());
            Types.VAR_INT.writePrimitive(buffer, value.slot);
        }
    };
}
