package net.draberia.viabedrock.api.resourcepack.definition;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.model.FogState;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;

/**
 * The fog settings of the packs (fogs/*.json, "minecraft:fog_settings") by identifier. A higher
 * pack's fog replaces a lower one's.
 */
public class FogDefinitions {

    private final Map<String, FogDefinition> fogs = new HashMap<>();

    public FogDefinitions(final List<ResourcePack> bottomToTop) {
        for (final ResourcePack pack : bottomToTop) {
            for (final String path : pack.content().getFilesDeep("fogs/", ".json")) {
                try {
                    final JsonObject settings = pack.content().getJson(path).getAsJsonObject("minecraft:fog_settings");
                    final String identifier = settings.getAsJsonObject("description").get("identifier").getAsString();
                    final Map<String, FogState.Distance> distances = new LinkedHashMap<>();
                    if (settings.get("distance") instanceof JsonObject kinds) {
                        for (final Map.Entry<String, JsonElement> kind : kinds.entrySet()) {
                            if (kind.getValue() instanceof JsonObject distance) {
                                distances.put(kind.getKey(), distance(distance, true));
                            }
                        }
                    }
                    this.fogs.put(identifier, new FogDefinition(identifier, Map.copyOf(distances)));
                } catch (final RuntimeException invalid) {
                    // A broken fog file is left out, as the game skips it.
                }
            }
        }
    }

    /**
     * One distance setting: fog_start, fog_end, fog_color and render_distance_type ("render" for
     * fractions of the render distance, "fixed" for blocks), with an optional transition_fog.
     */
    private static FogState.Distance distance(final JsonObject json, final boolean transition) {
        final boolean relative = !"fixed".equals(json.get("render_distance_type") == null ? null : json.get("render_distance_type").getAsString());
        final Integer color = BiomeDefinitions.color(json.get("fog_color"));
        FogState.Transition fade = null;
        if (transition && json.get("transition_fog") instanceof JsonObject fog) {
            fade = new FogState.Transition(distance(fog.getAsJsonObject("init_fog"), false), fog.get("min_percent").getAsFloat(),
                fog.get("mid_seconds").getAsFloat(), fog.get("mid_percent").getAsFloat(), fog.get("max_seconds").getAsFloat());
        }
        return new FogState.Distance(json.get("fog_start").getAsFloat(), json.get("fog_end").getAsFloat(), color == null ? 0 : color, relative, fade);
    }

    public FogDefinition get(final String identifier) {
        return this.fogs.get(identifier);
    }

    /**
     * The fog of a binding, which may be missing: null for no identifier or an unknown one.
     */
    public FogDefinition resolve(final String identifier) {
        return identifier == null ? null : this.fogs.get(identifier);
    }

    public record FogDefinition(String identifier, Map<String, FogState.Distance> distances) {
    }

}
