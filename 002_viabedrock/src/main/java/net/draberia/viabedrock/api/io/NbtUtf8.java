package net.draberia.viabedrock.api.io;

import java.nio.charset.StandardCharsets;

/**
 * Strings as the bytes Bedrock NBT stores them: UTF-8, so byte order is code point order.
 */
public final class NbtUtf8 {

    private NbtUtf8() {
    }

    public static byte[] encode(final String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

}
