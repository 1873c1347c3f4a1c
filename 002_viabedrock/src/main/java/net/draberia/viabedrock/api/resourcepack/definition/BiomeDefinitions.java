/*
 * Merges the biomes_client.json of each pack, from bottom to top, into one fog identifier per
 * biome and one set of default fields, which the accessors read fog, colours and water fog
 * distance from. A pack whose file is missing, is not valid JSON or has no "biomes" object is
 * skipped, and so is any biome entry that is not an object.
 */
package net.draberia.viabedrock.api.resourcepack.definition;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.resourcepack.ResourcePack;

/**
 * The client biomes of the packs (biomes_client.json): the fog each biome uses and the defaults of
 * the "default" entry. A higher pack's field replaces a lower one's.
 */
public class BiomeDefinitions {

    private final Map<String, String> fogBindings = new LinkedHashMap<>();
    private final JsonObject defaults = new JsonObject();

    public BiomeDefinitions(final List<ResourcePack> bottomToTop) {
        for (final ResourcePack pack : bottomToTop) {
            final JsonObject json;
            try {
                json = pack.content().getJson("biomes_client.json");
            } catch (final RuntimeException invalid) {
                continue;
            }
            if (json == null || !(json.get("biomes") instanceof JsonObject biomes)) continue;
            for (final Map.Entry<String, JsonElement> entry : biomes.entrySet()) {
                if (!(entry.getValue() instanceof JsonObject biome)) continue;
                if (entry.getKey().equals("default")) {
                    // Defaults merge field by field, so an upper pack's "default" without
                    // fog_color keeps the fog_color of a lower pack.
                    biome.entrySet().forEach(field -> this.defaults.add(field.getKey(), field.getValue()));
                } else if (biome.get("fog_identifier") != null && biome.get("fog_identifier").isJsonPrimitive()) {
                    // A biome entry without a primitive fog_identifier leaves any binding from a
                    // lower pack in place.
                    this.fogBindings.put(entry.getKey(), biome.get("fog_identifier").getAsString());
                }
            }
        }
    }

    /**
     * The fog identifier of each biome that names one.
     */
    public Map<String, String> fogBindings() {
        return this.fogBindings;
    }

    public String defaultFog() {
        final JsonElement fog = this.defaults.get("fog_identifier");
        return fog != null && fog.isJsonPrimitive() ? fog.getAsString() : null;
    }

    public Integer defaultAirColor() {
        return color(this.defaults.get("fog_color"));
    }

    public Integer defaultWaterColor() {
        return color(this.defaults.get("water_fog_color"));
    }

    public Float defaultWaterDistance() {
        final JsonElement distance = this.defaults.get("water_fog_distance");
        // Null unless the value is a finite, non-negative JSON number; a string such as "50" is
        // refused.
        return distance != null && distance.isJsonPrimitive() && distance.getAsJsonPrimitive().isNumber() && Float.isFinite(distance.getAsFloat()) && distance.getAsFloat() >= 0
            ? distance.getAsFloat() : null;
    }

    /**
     * A colour given as "#RRGGBB" or as a number, RGB only.
     */
    static Integer color(final JsonElement value) {
        if (value == null || !value.isJsonPrimitive()) return null;
        // Numbers keep only the low 24 bits, so 0xFF112233 becomes 0x112233.
        if (value.getAsJsonPrimitive().isNumber()) return value.getAsInt() & 0xFFFFFF;
        final String text = value.getAsString();
        try {
            // Only "#" plus six characters is parsed, as hex: "#1A2B3C" gives 0x1A2B3C, while
            // "#ABC" or "1A2B3C" gives null, and non-hex digits throw and fall to null.
            return text.startsWith("#") && text.length() == 7 ? Integer.parseInt(text.substring(1), 16) : null;
        } catch (final NumberFormatException invalid) {
            return null;
        }
    }

}
