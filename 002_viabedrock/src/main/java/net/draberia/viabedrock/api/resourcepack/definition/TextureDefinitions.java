package net.draberia.viabedrock.api.resourcepack.definition;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

/**
 * The texture atlases of the packs: textures/terrain_texture.json for blocks and
 * textures/item_texture.json for items, each name leading to texture paths without extension. A
 * higher pack's entry replaces a lower one's.
 */
public class TextureDefinitions {

    private final Map<String, List<String>> terrainTextures = new HashMap<>();
    private final Map<String, List<ItemTextureDefinition>> itemTextures = new HashMap<>();

    public TextureDefinitions(final ResourcePackStorage storage) {
        for (final ResourcePack pack : storage.getPackStackBottomToTop()) {
            readAtlas(pack, "textures/terrain_texture.json").forEach(this.terrainTextures::put);
            readAtlas(pack, "textures/item_texture.json").forEach((name, paths) -> this.itemTextures.put(name, paths.stream().map(ItemTextureDefinition::new).toList()));
        }
    }

    /**
     * Reads texture_data: each entry's "textures" is a path, an object with "path", or an array of
     * those (one per variant or tile).
     */
    private static Map<String, List<String>> readAtlas(final ResourcePack pack, final String path) {
        final Map<String, List<String>> atlas = new HashMap<>();
        final JsonObject json;
        try {
            json = pack.content().getJson(path);
        } catch (final RuntimeException invalid) {
            return atlas;
        }
        if (json == null || !(json.get("texture_data") instanceof JsonObject data)) {
            return atlas;
        }
        for (final Map.Entry<String, JsonElement> entry : data.entrySet()) {
            if (!(entry.getValue() instanceof JsonObject definition) || definition.get("textures") == null) continue;
            final JsonElement textures = definition.get("textures");
            final List<String> paths = new ArrayList<>();
            for (final JsonElement texture : textures.isJsonArray() ? textures.getAsJsonArray().asList() : List.of(textures)) {
                final String texturePath = texturePath(texture);
                if (texturePath != null) paths.add(texturePath);
            }
            atlas.put(entry.getKey(), List.copyOf(paths));
        }
        return atlas;
    }

    private static String texturePath(final JsonElement texture) {
        if (texture.isJsonPrimitive()) return texture.getAsString();
        if (texture instanceof JsonObject object && object.get("path") != null && object.get("path").isJsonPrimitive()) {
            return object.get("path").getAsString();
        }
        return null;
    }

    /**
     * The first texture path of each terrain texture name.
     */
    public Map<String, String> terrainTextures() {
        final Map<String, String> first = new HashMap<>();
        this.terrainTextures.forEach((name, paths) -> {
            if (!paths.isEmpty()) first.put(name, paths.getFirst());
        });
        return first;
    }

    /**
     * The path of one tile (variant) of a terrain texture name, or null if there is none.
     */
    public String terrainTexture(final String name, final int index) {
        final List<String> paths = this.terrainTextures.get(name);
        return paths == null || index < 0 || index >= paths.size() ? null : paths.get(index);
    }

    public Map<String, List<ItemTextureDefinition>> itemTextures() {
        return this.itemTextures;
    }

    public record ItemTextureDefinition(String texturePath) {
    }

}
