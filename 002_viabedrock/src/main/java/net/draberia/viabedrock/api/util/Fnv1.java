package net.draberia.viabedrock.api.util;

import java.nio.charset.StandardCharsets;

/**
 * The FNV-1a hash, which Bedrock uses for string keys.
 */
public final class Fnv1 {

    private static final long OFFSET_BASIS_64 = 0xCBF29CE484222325L;
    private static final long PRIME_64 = 0x100000001B3L;

    private Fnv1() {
    }

    /**
     * The 64-bit FNV-1a hash of the UTF-8 bytes of the text.
     */
    public static long fnv1a_64(final String text) {
        long hash = OFFSET_BASIS_64;
        for (final byte b : text.getBytes(StandardCharsets.UTF_8)) {
            hash ^= b & 0xFF;
            hash *= PRIME_64;
        }
        return hash;
    }

}
