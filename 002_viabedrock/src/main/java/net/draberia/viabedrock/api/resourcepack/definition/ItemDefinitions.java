package net.draberia.viabedrock.api.resourcepack.definition;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.resourcepack.ResourcePack;

/**
 * The client item definitions of the packs (items/*.json, "minecraft:item"), by identifier. A
 * higher pack's definition replaces a lower one's.
 */
public class ItemDefinitions {

    private final Map<String, ItemDefinition> items = new HashMap<>();

    public ItemDefinitions(final List<ResourcePack> bottomToTop) {
        for (final ResourcePack pack : bottomToTop) {
            for (final String path : pack.content().getFilesDeep("items/", ".json")) {
                try {
                    final JsonObject item = pack.content().getJson(path).getAsJsonObject("minecraft:item");
                    final String identifier = item.getAsJsonObject("description").get("identifier").getAsString();
                    final JsonObject components = item.get("components") instanceof JsonObject object ? object : new JsonObject();
                    this.items.put(identifier, new ItemDefinition(identifier, icon(components.get("minecraft:icon"))));
                } catch (final RuntimeException invalid) {
                    // A broken item file is left out, as the game skips it.
                }
            }
        }
    }

    /**
     * The icon is a texture name, or an object with "texture" or "textures": {"default": name}.
     */
    private static String icon(final JsonElement icon) {
        if (icon == null) return null;
        if (icon.isJsonPrimitive()) return icon.getAsString();
        if (icon instanceof JsonObject object) {
            if (object.get("texture") != null) return object.get("texture").getAsString();
            if (object.get("textures") instanceof JsonObject textures && textures.get("default") != null) {
                return textures.get("default").getAsString();
            }
        }
        return null;
    }

    public ItemDefinition get(final String identifier) {
        return this.items.get(identifier);
    }

    /**
     * @param iconComponent the item_texture.json name of its icon, or null
     */
    public record ItemDefinition(String identifier, String iconComponent) {
    }

}
