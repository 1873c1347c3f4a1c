package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

/**
 * The exact Bedrock death reason (source) for the actor lifetime that died, together with the Java
 * death message text it was projected to, so the client only swaps in source for that message.
 */
public record NativeDeathText(UUID lifetime, String projected, String source) {

    public static final String CHANNEL = "viabedrock:native_death_text_v1";

    public static final Type<NativeDeathText> TYPE = new Type<>(NativeDeathText.class) {
        @Override
        public NativeDeathText read(final ByteBuf buffer) {
            if (Types.VAR_INT.readPrimitive(buffer) != 1) throw new IllegalArgumentException("Unsupported native death text");
            final NativeDeathText value = new NativeDeathText(Types.UUID.read(buffer), Types.STRING.read(buffer), Types.STRING.read(buffer));
            if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected native death text fields");
            return value;
        }

        @Override
        public void write(final ByteBuf buffer, final NativeDeathText value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.UUID.write(buffer, value.lifetime);
            Types.STRING.write(buffer, value.projected);
            Types.STRING.write(buffer, value.source);
        }
    };

    public NativeDeathText {
        if (lifetime == null || projected == null || source == null) throw new IllegalArgumentException("Invalid native death text");
    }
}
