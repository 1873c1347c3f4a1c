/*
 * Turns a Bedrock client entity definition and its render controller definitions into Molang
 * programs, then samples which bone patterns are visible for one frame. read parses each
 * referenced controller's condition, geometry expression, geometry arrays and part_visibility
 * rules, and caps their sizes. sample binds the entity's geometry map and keeps controllers whose
 * condition is nonzero and whose geometry matches the entity default. It then evaluates their
 * rules. The result holds one list of part visibilities per kept controller, in reference order.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.viaversion.viafabricplus.bedrock.json.GsonTrees;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cube.converter.data.bedrock.controller.BedrockRenderController;
import org.cube.converter.parser.bedrock.controller.BedrockControllerParser;

final class BedrockActorVisibility {
    private final List<Controller> controllers;
    /**
     * Maps entity geometry keys to identifiers, for example "default" to a geometry name, and is
     * bound under geometry during sampling.
     */
    private final Map<String, String> geometries;

    private BedrockActorVisibility(final List<Controller> controllers, final Map<String, String> geometries) {
        this.controllers = List.copyOf(controllers);
        this.geometries = Map.copyOf(geometries);
    }

    static BedrockActorVisibility read(final JsonObject entity, final Map<String, JsonObject> definitions) throws IOException {
        final List<Controller> controllers = new ArrayList<>();
        final JsonElement references = entity.get("render_controllers");
        if (references != null) {
            for (final JsonElement reference : references.getAsJsonArray()) {
                final String name;
                final JsonElement condition;
                // A reference is either a bare controller name, which gives no condition, or a
                // one-entry object that maps the name to its condition.
                if (reference.isJsonPrimitive() && reference.getAsJsonPrimitive().isString()) {
                    name = reference.getAsString();
                    condition = null;
                } else {
                    if (reference.getAsJsonObject().size() != 1) {
                        throw new IOException("Invalid actor render controller reference");
                    }
                    final Map.Entry<String, JsonElement> entry = reference.getAsJsonObject().entrySet().iterator().next();
                    name = entry.getKey();
                    condition = entry.getValue();
                }
                final JsonObject definition = definitions.get(name);
                if (definition == null) {
                    // References to controllers missing from definitions are skipped rather than
                    // rejected.
                    continue;
                }
                final List<Rule> rules = new ArrayList<>();
                final JsonArray visibility = definition.getAsJsonArray("part_visibility");
                if (visibility != null) {
                    final JsonArray normalized = new JsonArray();
                    // Counts entries across every group of this controller, so 4096 is a total for
                    // the controller, not a limit per group.
                    int count = 0;
                    for (final JsonElement group : visibility) {
                        final JsonObject values = new JsonObject();
                        for (final Map.Entry<String, JsonElement> entry : group.getAsJsonObject().entrySet()) {
                            if (entry.getKey().length() > 512 || ++count > 4096) {
                                throw new IOException("Too many actor part visibility rules");
                            }
                            final JsonElement value = entry.getValue();
                            if (!value.isJsonNull() && !value.isJsonPrimitive()) {
                                throw new IOException("Invalid actor part visibility expression");
                            }
                            // A null value becomes 1 and a boolean becomes 1 or 0, so the parser
                            // only ever sees numbers or expression strings.
                            values.add(entry.getKey(), value.isJsonNull()
                                ? new JsonPrimitive(1)
                                : value.getAsJsonPrimitive().isBoolean() ? new JsonPrimitive(value.getAsBoolean() ? 1 : 0) : value);
                        }
                        normalized.add(values);
                    }
                    // The parser takes the ViaVersion JSON tree, hence the conversion. Each
                    // resulting declaration becomes a wildcard bone pattern paired with a compiled
                    // expression.
                    final List<BedrockRenderController.BoneVisibility> declarations = BedrockControllerParser.partVisibility(GsonTrees.toViaVersion(normalized));
                    for (final BedrockRenderController.BoneVisibility declaration : declarations) {
                        rules.add(new Rule(
                            BedrockBonePattern.wildcard(declaration.pattern()),
                            expression(new JsonPrimitive(declaration.expression()))
                        ));
                    }
                }
                final Map<String, List<BedrockMolang.Program>> geometryArrays = new LinkedHashMap<>();
                final JsonObject arrays = definition.has("arrays") && definition.get("arrays").isJsonObject()
                    ? definition.getAsJsonObject("arrays") : null;
                if (arrays != null && arrays.has("geometries") && arrays.get("geometries").isJsonObject()) {
                    for (final Map.Entry<String, JsonElement> array : arrays.getAsJsonObject("geometries").entrySet()) {
                        if (!array.getValue().isJsonArray() || array.getValue().getAsJsonArray().size() > 4096) {
                            throw new IOException("Invalid actor geometry array");
                        }
                        final List<BedrockMolang.Program> values = new ArrayList<>();
                        for (final JsonElement value : array.getValue().getAsJsonArray()) {
                            values.add(expression(value));
                        }
                        // The prefix check ignores case, so "Array.skins" and "array.skins" are
                        // both stored as "skins", which is the name sample binds under array.
                        final String arrayName = array.getKey();
                        geometryArrays.put(
                            arrayName.regionMatches(true, 0, "array.", 0, "array.".length())
                                ? arrayName.substring("array.".length()) : arrayName,
                            List.copyOf(values)
                        );
                    }
                }
                controllers.add(new Controller(
                    expression(condition),
                    definition.has("geometry") ? expression(definition.get("geometry")) : null,
                    Map.copyOf(geometryArrays),
                    List.copyOf(rules)
                ));
                // Checked after adding, so the 257th resolved controller is the first to fail.
                if (controllers.size() > 256) {
                    throw new IOException("Too many actor render controllers");
                }
            }
        }
        final Map<String, String> geometries = new LinkedHashMap<>();
        // Kept as read; its "default" entry is what each controller's geometry is compared against
        // in sample.
        if (entity.has("geometry")) {
            entity.getAsJsonObject("geometry").entrySet()
                .forEach(geometry -> geometries.put(geometry.getKey(), geometry.getValue().getAsString()));
        }
        return new BedrockActorVisibility(controllers, geometries);
    }

    private static BedrockMolang.Program expression(final JsonElement value) throws IOException {
        // Booleans become 1 or 0 here as well. A null value, as for a reference given by bare
        // name, is passed to parse unchanged.
        return BedrockMolang.Program.parse(
            value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()
                ? new JsonPrimitive(value.getAsBoolean() ? 1 : 0) : value,
            1
        );
    }

    BedrockActorAnimation.Visibility sample(final BedrockMolang molang) {
        if (controllers.isEmpty()) {
            return BedrockActorAnimation.Visibility.UNSPECIFIED;
        }
        // Bound before any condition runs, so conditions and geometry expressions can read the
        // entity's geometry entries.
        molang.binding("geometry", geometries);
        final String primary = geometries.get("default");
        final List<List<BedrockActorAnimation.PartVisibility>> selected = new ArrayList<>();
        for (final Controller controller : controllers) {
            // A controller whose condition evaluates to zero contributes nothing, not even a list
            // with every part hidden.
            if (molang.evaluate(controller.condition, 0) == 0F) {
                continue;
            }
            if (!controller.geometryArrays.isEmpty()) {
                final Map<String, String[]> arrays = new HashMap<>();
                // Array elements are evaluated to strings and bound before the controller's
                // geometry expression runs, since that expression may index into them.
                controller.geometryArrays.forEach((name, values) ->
                    arrays.put(name, values.stream().map(value -> molang.value(value).getAsString()).toArray(String[]::new)));
                // The array binding is replaced only by controllers that declare arrays.
                molang.binding("array", arrays);
            }
            // When the entity has a default geometry, a controller whose geometry expression
            // yields any other identifier is skipped. Controllers without a geometry expression,
            // and entities without a default, always pass this check.
            if (primary != null && controller.geometry != null && !primary.equals(molang.value(controller.geometry).getAsString())) {
                continue;
            }
            final List<BedrockActorAnimation.PartVisibility> parts = new ArrayList<>();
            for (final Rule rule : controller.rules) {
                // Each rule marks its pattern visible when its expression evaluates to nonzero.
                parts.add(new BedrockActorAnimation.PartVisibility(rule.pattern, molang.evaluate(rule.expression, 0) != 0F));
            }
            selected.add(List.copyOf(parts));
        }
        // Unlike the empty-controller case, this result is not UNSPECIFIED, even if every
        // controller was skipped and the list is empty.
        return new BedrockActorAnimation.Visibility(true, List.copyOf(selected));
    }

    private record Controller(
        BedrockMolang.Program condition,
        BedrockMolang.Program geometry,
        Map<String, List<BedrockMolang.Program>> geometryArrays,
        List<Rule> rules
    ) {
    }

    /**
     * Pairs a bone wildcard pattern with the program that decides its visibility.
     */
    private record Rule(BedrockBonePattern pattern, BedrockMolang.Program expression) {
    }
}
