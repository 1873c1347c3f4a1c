package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

/**
 * The movement keys the client holds, as bits: 0x01 forward, 0x02 backward, 0x04 left, 0x08
 * right, 0x10 jump, 0x20 sneak, 0x40 sprint. The client sends its raw keys on CHANNEL when they
 * change.
 */
public record PlayerInput(int flags) {

    public static final PlayerInput NONE = new PlayerInput(0);
    public static final String CHANNEL = "viabedrock:raw_input";
    public static final Type<PlayerInput> TYPE = new Type<>(PlayerInput.class) {
        @Override
        public PlayerInput read(final ByteBuf buffer) {
            return new PlayerInput(Types.VAR_INT.readPrimitive(buffer));
        }

        @Override
        public void write(final ByteBuf buffer, final PlayerInput value) {
            Types.VAR_INT.writePrimitive(buffer, value.flags);
        }
    };

    public boolean jumping() {
        return (this.flags & 0x10) != 0;
    }

    public boolean sneaking() {
        return (this.flags & 0x20) != 0;
    }

}
