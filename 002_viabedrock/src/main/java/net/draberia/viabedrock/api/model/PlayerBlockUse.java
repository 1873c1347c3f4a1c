package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

/**
 * Whether the client holds the use key on a block, sent on CHANNEL whenever it changes.
 */
public record PlayerBlockUse(boolean held) {

    public static final String CHANNEL = "viabedrock:block_use";
    public static final Type<PlayerBlockUse> TYPE = new Type<>(PlayerBlockUse.class) {
        @Override
        public PlayerBlockUse read(final ByteBuf buffer) {
            return new PlayerBlockUse(buffer.readBoolean());
        }

        @Override
        public void write(final ByteBuf buffer, final PlayerBlockUse value) {
            buffer.writeBoolean(value.held);
        }
    };

}
