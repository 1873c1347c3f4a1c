package net.draberia.viabedrock.api.resourcepack.definition;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.draberia.viabedrock.api.resourcepack.ResourcePack;

import org.cube.converter.data.bedrock.BedrockAttachableData;
import org.cube.converter.parser.bedrock.data.impl.BedrockAttachableParser;

/**
 * The attachables of the packs (attachables/*.json), by identifier. A higher pack's attachable
 * replaces a lower one's.
 */
public class AttachableDefinitions {

    private final Map<String, AttachableDefinition> attachables = new LinkedHashMap<>();

    public AttachableDefinitions(final List<ResourcePack> bottomToTop) {
        for (final ResourcePack pack : bottomToTop) {
            for (final String path : pack.content().getFilesDeep("attachables/", ".json")) {
                try {
                    final String json = pack.content().getString(path);
                    final JsonObject description = JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("minecraft:attachable").getAsJsonObject("description");
                    final String identifier = description.get("identifier").getAsString();
                    // "item" names the items the attachable is worn for, each with a Molang
                    // condition; without it the attachable belongs to the item of its own name.
                    final Map<String, String> items = new LinkedHashMap<>();
                    if (description.get("item") instanceof JsonObject conditions) {
                        for (final Map.Entry<String, JsonElement> item : conditions.entrySet()) {
                            items.put(item.getKey(), item.getValue().isJsonPrimitive() ? item.getValue().getAsString() : "");
                        }
                    } else {
                        items.put(identifier, "");
                    }
                    this.attachables.put(identifier, new AttachableDefinition(identifier, BedrockAttachableParser.parse(json), Map.copyOf(items)));
                } catch (final RuntimeException invalid) {
                    // A broken attachable file is left out, as the game skips it.
                }
            }
        }
    }

    public Map<String, AttachableDefinition> attachables() {
        return this.attachables;
    }

    /**
     * The attachable worn for the item: the first one listing the item whose condition holds (an
     * empty condition always holds), or null.
     */
    public AttachableDefinition selectItem(final String item, final Predicate<String> condition) {
        for (final AttachableDefinition definition : this.attachables.values()) {
            final String expression = definition.items().get(item);
            if (expression != null && (expression.isEmpty() || condition.test(expression))) {
                return definition;
            }
        }
        return null;
    }

    /**
     * @param items the items it is worn for, each with its Molang condition ("" for none)
     */
    public record AttachableDefinition(String identifier, BedrockAttachableData attachableData, Map<String, String> items) {
    }

}
