// Working replacement of the packet library's StringType: var-int byte length, then UTF-8, bounded in characters.
package com.viaversion.viaversion.api.type.types;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;

public class StringType extends Type<String> {

    private final int maxLength;

    public StringType() {
        this(Short.MAX_VALUE);
    }

    public StringType(final int maxLength) {
        super("String", String.class);
        this.maxLength = maxLength;
    }

    @Override
    public String read(final ByteBuf buffer) {
        final int length = Types.VAR_INT.readPrimitive(buffer);
        // A negative length, or one past the readable bytes, fails here with
        // IllegalArgumentException; the library's StringType checks only the upper bound before
        // reading.
        if (length < 0 || length > this.maxLength * 3) {
            throw new IllegalArgumentException("Cannot receive string longer than Short.MAX_VALUE * 3 bytes (got " + length + " bytes)");
        }
        if (length > buffer.readableBytes()) {
            throw new IllegalArgumentException("String length " + length + " exceeds the " + buffer.readableBytes() + " readable bytes");
        }
        final String string = buffer.toString(buffer.readerIndex(), length, StandardCharsets.UTF_8);
        buffer.skipBytes(length);
        if (string.length() > this.maxLength) {
            throw new IllegalArgumentException("Cannot receive string longer than " + this.maxLength + " characters (got " + string.length() + ")");
        }
        return string;
    }

    @Override
    public void write(final ByteBuf buffer, final String value) {
        if (value.length() > this.maxLength) {
            throw new IllegalArgumentException("Cannot send string longer than " + this.maxLength + " characters (got " + value.length() + ")");
        }
        final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        Types.VAR_INT.writePrimitive(buffer, bytes.length);
        buffer.writeBytes(bytes);
    }
}
