package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonArray;
import com.viaversion.viafabricplus.bedrock.json.GsonTrees;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The standard player geometries of the built-in library, geometry.humanoid.custom and
 * geometry.humanoid.customSlim, as one minecraft:geometry document. A skin without geometry of its
 * own is sent with it.
 */
public final class BedrockVanillaSkins {
    private static final String[] STANDARD = {"geometry.humanoid.custom", "geometry.humanoid.customSlim"};
    private static JsonObject geometry;

    private BedrockVanillaSkins() {
    }

    /**
     * Throws UncheckedIOException when the built-in library lacks the standard geometries. The
     * document is shared; callers must not change it.
     */
    public static synchronized JsonObject geometry() {
        if (geometry != null) return geometry;
        try {
            final BedrockResourceLibrary library = BedrockBuiltinAssets.load().library();
            final JsonArray models = new JsonArray();
            for (final String identifier : STANDARD) {
                final com.google.gson.JsonObject source = library.model(identifier);
                if (source == null) throw new IOException("The built-in library has no " + identifier);
                if (source.has("minecraft:geometry")) {
                    models.addAll(source.getAsJsonArray("minecraft:geometry"));
                } else {
                    models.add(BedrockLegacyGeometry.read(source, identifier, library::model));
                }
            }
            final com.google.gson.JsonObject document = new com.google.gson.JsonObject();
            document.addProperty("format_version", "1.12.0");
            document.add("minecraft:geometry", models);
            geometry = GsonTrees.toViaVersion(document).getAsJsonObject();
            return geometry;
        } catch (final IOException unavailable) {
            throw new UncheckedIOException(unavailable);
        }
    }
}
