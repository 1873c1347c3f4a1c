package net.draberia.viabedrock.api.resourcepack.definition;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.resourcepack.ResourcePack;

import org.cube.converter.data.bedrock.BedrockEntityData;
import org.cube.converter.parser.bedrock.data.impl.BedrockEntityParser;

/**
 * The client entities of the packs (entity/*.json, "minecraft:client_entity"). The descriptions of
 * all packs that define an entity are merged from bottom to top.
 */
public class EntityDefinitions {

    private final Map<String, JsonObject> descriptions = new HashMap<>();
    private final Map<String, EntityDefinition> entities = new HashMap<>();

    public EntityDefinitions(final List<ResourcePack> bottomToTop) {
        for (final ResourcePack pack : bottomToTop) {
            for (final String path : pack.content().getFilesDeep("entity/", ".json")) {
                try {
                    final JsonObject description = JsonParser.parseString(pack.content().getString(path)).getAsJsonObject()
                        .getAsJsonObject("minecraft:client_entity").getAsJsonObject("description");
                    final String identifier = description.get("identifier").getAsString();
                    this.descriptions.put(identifier, mergeDescriptions(this.descriptions.get(identifier), description));
                } catch (final RuntimeException invalid) {
                    // A broken entity file is left out, as the game skips it.
                }
            }
        }
        this.descriptions.forEach((identifier, description) -> {
            final JsonObject document = new JsonObject();
            final JsonObject entity = new JsonObject();
            entity.add("description", description);
            document.add("minecraft:client_entity", entity);
            this.entities.put(identifier, new EntityDefinition(identifier, BedrockEntityParser.parse(document.toString())));
        });
    }

    /**
     * A higher description over a lower one: object fields (textures, geometry, animations …)
     * are merged entry by entry, any other field is replaced.
     */
    public static JsonObject mergeDescriptions(final JsonObject previous, final JsonObject current) {
        final JsonObject merged = previous == null ? new JsonObject() : previous.deepCopy();
        for (final Map.Entry<String, JsonElement> entry : current.entrySet()) {
            if (entry.getValue() instanceof JsonObject object && merged.get(entry.getKey()) instanceof JsonObject lower) {
                object.entrySet().forEach(field -> lower.add(field.getKey(), field.getValue().deepCopy()));
            } else {
                merged.add(entry.getKey(), entry.getValue().deepCopy());
            }
        }
        return merged;
    }

    public EntityDefinition get(final String identifier) {
        return this.entities.get(identifier);
    }

    /**
     * The merged description of the entity, or null if no pack defines it.
     */
    public JsonObject getDescription(final String identifier) {
        final JsonObject description = this.descriptions.get(identifier);
        return description == null ? null : description.deepCopy();
    }

    public record EntityDefinition(String identifier, BedrockEntityData entityData) {
    }

}
