/*
 * Reads a particle file of at most 4 MiB as UTF-8 JSON and returns the whole document once
 * particle_effect.description.identifier is present and not blank; anything else becomes an
 * IOException.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Parses a particle file and checks that it names its effect under
 * particle_effect.description.identifier.
 */
final class BedrockParticleDefinition {
    private static final int MAX_BYTES = 4 * 1024 * 1024;

    private BedrockParticleDefinition() {
    }

    static JsonObject read(final byte[] bytes) throws IOException {
        if (bytes == null || bytes.length > MAX_BYTES) throw new IOException("Missing or oversized particle definition");
        try {
            final JsonObject document = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
            // A missing object along this path makes the next call run on null, and a non-object
            // value throws from Gson; both runtime exceptions are rethrown below as IOException.
            final String identifier = document.getAsJsonObject("particle_effect").getAsJsonObject("description").get("identifier").getAsString();
            if (identifier.isBlank()) throw new IOException("Particle definition without identifier");
            return document;
        } catch (final RuntimeException invalid) {
            throw new IOException("Invalid particle definition", invalid);
        }
    }
}
