/*
 * Special-cases three actor identifiers, the thrown trident and two boats, whose draws are built
 * here rather than by pack render controllers. of maps an identifier to a constant or null.
 * textures adds the glint texture for the trident so BedrockEntityResources keeps that file.
 * surface and ropeSurface return BedrockPlayerControllers.Surface draws under one fixed controller
 * name. builtinGeometry serves boat geometry from a bundled resource that is parsed once and then
 * shared.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cube.converter.data.bedrock.BedrockEntityData;
import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;
import org.cube.converter.parser.bedrock.geometry.BedrockGeometryParser;

public enum BedrockHardcodedActor {
    THROWN_TRIDENT,
    BOAT,
    CHEST_BOAT;

    /**
     * Indexed by boat variant: variant 2 picks "birch"; variants outside 0 to 10 fall back to
     * "default".
     */
    private static final List<String> BOAT_TEXTURES = List.of(
        "oak", "spruce", "birch", "jungle", "acacia",
        "darkoak", "mangrove", "bamboo", "cherry", "paleoak", "poplar"
    );
    /**
     * Variant 7 picks "bamboo" from the list above and also switches to the ".raft" geometry.
     */
    private static final int RAFT_VARIANT = 7;
    private static final String ITEM_GLINT = "textures/misc/enchanted_item_glint";
    private static final String CONTROLLER = "stackanvil:hardcoded_renderer";
    /**
     * Null until the first successful load inside the synchronized builtinGeometries().
     */
    private static Map<String, BedrockGeometryModel> builtinGeometries;

    public static BedrockHardcodedActor of(final String identifier) {
        return switch (identifier) {
            case "minecraft:thrown_trident" -> THROWN_TRIDENT;
            case "minecraft:boat" -> BOAT;
            case "minecraft:chest_boat" -> CHEST_BOAT;
            default -> null;
        };
    }

    /**
     * Only a trident whose entity defines a "loyalty_rope" texture gets a rope, drawn with an
     * empty geometry name and the glint.
     */
    public BedrockPlayerControllers.Surface ropeSurface(final BedrockEntityData definition) {
        if (this != THROWN_TRIDENT) return null;
        final var texture = definition.getTextures().get("loyalty_rope");
        if (texture == null) return null;
        return new BedrockPlayerControllers.Surface(CONTROLLER, "",
            List.of(texture, ITEM_GLINT), Map.of("*", "entity_loyalty_rope"),
            BedrockPlayerControllers.Uv.IDENTITY, List.of(), false, 1F, null);
    }

    List<String> textures() {
        return this == THROWN_TRIDENT ? List.of(ITEM_GLINT) : List.of();
    }

    public BedrockPlayerControllers.Surface surface(
        final BedrockEntityData definition,
        final int variant,
        final boolean enchanted
    ) {
        // Null if the entity defines no "default" geometry.
        final var geometry = definition.getGeometries().get("default");
        if (geometry == null) return null;
        final String material;
        final String texture;
        if (this == THROWN_TRIDENT) {
            material = enchanted ? "trident_glint" : "trident";
            texture = definition.getTextures().get("default");
        } else {
            material = "boat";
            // Variant 3 looks up "jungle" and falls back to the "default" texture if the entity
            // lacks that key.
            final var key = variant >= 0 && variant < BOAT_TEXTURES.size() ? BOAT_TEXTURES.get(variant) : "default";
            texture = definition.getTextures().getOrDefault(key, definition.getTextures().get("default"));
        }
        if (texture == null) return null;
        // The glint is added as a second texture only for an enchanted trident.
        final var textures = material.equals("trident_glint")
            ? List.of(texture, ITEM_GLINT)
            : List.of(texture);
        return new BedrockPlayerControllers.Surface(CONTROLLER, geometry(geometry, variant),
            textures, Map.of("*", material), BedrockPlayerControllers.Uv.IDENTITY, List.of(), false, 1F, null);
    }

    private String geometry(final String geometry, final int variant) {
        // Tridents ignore the variant; "geometry.boat" with variant 7 becomes
        // "geometry.boat.raft".
        return this != THROWN_TRIDENT && variant == RAFT_VARIANT ? geometry + ".raft" : geometry;
    }

    public static BedrockGeometryModel builtinGeometry(final String identifier) {
        return builtinGeometries().get(identifier);
    }

    private static synchronized Map<String, BedrockGeometryModel> builtinGeometries() {
        if (builtinGeometries == null) {
            // A missing resource or parse failure is rethrown as UncheckedIOException and leaves
            // the field null, so the next call tries again.
            try (InputStream stream = BedrockHardcodedActor.class.getResourceAsStream("/assets/viafabricplus-bedrock/actors/boats.geo.json")) {
                if (stream == null) throw new IOException("Missing hardcoded actor geometry");
                final Map<String, BedrockGeometryModel> geometries = new HashMap<>();
                for (final var model : BedrockGeometryParser.parse(new String(stream.readAllBytes(), StandardCharsets.UTF_8))) {
                    geometries.put(model.getIdentifier(), model);
                }
                // Stored as an immutable copy; a repeated identifier keeps the last model parsed.
                builtinGeometries = Map.copyOf(geometries);
            } catch (final IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        return builtinGeometries;
    }
}
