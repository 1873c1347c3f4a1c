package net.draberia.viabedrock.api.model;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Molang variables as Bedrock carries them: each name with a number or a struct of named members.
 * Names are matched by hash, the 64-bit FNV-1a of their UTF-8 bytes, as Bedrock hashes them.
 */
public record MolangVariables(List<Member> entries) {

    public MolangVariables {
        entries = List.copyOf(entries);
    }

    public static long hash(final String name) {
        long hash = 0xcbf29ce484222325L;
        for (final byte value : name.getBytes(StandardCharsets.UTF_8)) {
            hash ^= value & 0xFF;
            hash *= 0x100000001b3L;
        }
        return hash;
    }

    public record Member(String name, Value value) {
    }

    public sealed interface Value permits Scalar, Members {
    }

    public record Scalar(float value) implements Value {
    }

    public record Members(List<Member> entries) implements Value {

        public Members {
            entries = List.copyOf(entries);
        }
    }
}
