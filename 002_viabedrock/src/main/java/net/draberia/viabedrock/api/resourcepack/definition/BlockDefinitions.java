/*
 * Reads blocks.json from each pack, bottom to top, and builds for each block identifier a map from
 * face name to texture name, which get looks up by full identifier. A pack whose file is missing
 * or is not valid JSON is skipped.
 */
package net.draberia.viabedrock.api.resourcepack.definition;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.resourcepack.ResourcePack;

/**
 * The blocks.json of the packs: the terrain textures of each block, by identifier ("stone" means
 * "minecraft:stone"). A higher pack's entry replaces a lower one's.
 */
public class BlockDefinitions {

    private final Map<String, BlockDefinition> blocks = new HashMap<>();

    public BlockDefinitions(final List<ResourcePack> bottomToTop) {
        for (final ResourcePack pack : bottomToTop) {
            final JsonObject json;
            try {
                json = pack.content().getJson("blocks.json");
            } catch (final RuntimeException invalid) {
                continue;
            }
            if (json == null) continue;
            for (final Map.Entry<String, JsonElement> entry : json.entrySet()) {
                // Entries that are not objects or have no textures field are skipped, keeping any
                // lower pack's definition.
                if (!(entry.getValue() instanceof JsonObject block) || block.get("textures") == null) continue;
                // Unqualified keys get the minecraft namespace, so "stone" and "minecraft:stone"
                // share one entry.
                final String identifier = entry.getKey().contains(":") ? entry.getKey() : "minecraft:" + entry.getKey();
                final Map<String, String> textures = new LinkedHashMap<>();
                final JsonElement value = block.get("textures");
                // One name covers every face ("*"); an object names faces such as up, down and side.
                if (value.isJsonPrimitive()) {
                    textures.put("*", value.getAsString());
                } else if (value instanceof JsonObject faces) {
                    faces.entrySet().forEach(face -> {
                        // Non-primitive face values are dropped; an array or JSON null as textures
                        // gives an empty map, which still replaces the lower entry.
                        if (face.getValue().isJsonPrimitive()) textures.put(face.getKey(), face.getValue().getAsString());
                    });
                }
                // The whole entry is replaced, not merged face by face.
                this.blocks.put(identifier, new BlockDefinition(identifier, Map.copyOf(textures)));
            }
        }
    }

    public BlockDefinition get(final String identifier) {
        // Null when no pack defines the identifier; the lookup needs the qualified form, such as
        // "minecraft:stone".
        return this.blocks.get(identifier);
    }

    public record BlockDefinition(String identifier, Map<String, String> textures) {
    }

}
