package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

/**
 * The state of an open cartography table: the operation its inputs select ("empty" for none), the
 * rename text, and how many rename edits the translator has accepted so far.
 */
public record CartographyState(byte windowId, int editAcknowledgements, String operation, String name) {

    public static final String CHANNEL = "viabedrock:cartography";

    public static final Type<CartographyState> TYPE = new Type<>(CartographyState.class) {
        @Override
        public CartographyState read(final ByteBuf buffer) {
            final CartographyState value = new CartographyState(buffer.readByte(), Types.VAR_INT.readPrimitive(buffer), Types.STRING.read(buffer), Types.STRING.read(buffer));
            if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected cartography state fields");
            return value;
        }

        @Override
        public void write(final ByteBuf buffer, final CartographyState value) {
            buffer.writeByte(value.windowId);
            Types.VAR_INT.writePrimitive(buffer, value.editAcknowledgements);
            Types.STRING.write(buffer, value.operation);
            Types.STRING.write(buffer, value.name);
        }
    };
}
