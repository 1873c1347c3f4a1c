/*
 * Reads the bone binding expressions from a Bedrock attachable geometry and evaluates them to map
 * bones onto target bone names. The constructor compiles one program for each bone that has a
 * binding. evaluate runs those programs against a configured BedrockMolang and packs the string
 * results into Resolved. queries supplies the slot-name and time queries that such bindings can
 * read.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.redlance.mocha.runtime.value.Value;

public final class BedrockAttachableBindings {
    private final Map<String, BedrockMolang.Program> programs;

    public BedrockAttachableBindings(final JsonObject geometry) throws IOException {
        final Map<String, BedrockMolang.Program> programs = new LinkedHashMap<>();
        if (geometry.has("bones")) {
            for (final JsonElement value : geometry.getAsJsonArray("bones")) {
                final JsonObject bone = value.getAsJsonObject();
                if (bone.has("binding")) {
                    // Keyed by bone name, so a later bone with the same name replaces the earlier
                    // binding.
                    programs.put(
                        bone.get("name").getAsString(),
                        BedrockMolang.Program.parse(new JsonPrimitive(bone.get("binding").getAsString()), 0)
                    );
                }
            }
        }
        this.programs = Collections.unmodifiableMap(programs);
    }

    public Set<String> bones() {
        return programs.keySet();
    }

    Resolved evaluate(final BedrockMolang molang) throws IOException {
        final Map<String, String> targets = new LinkedHashMap<>();
        for (final Map.Entry<String, BedrockMolang.Program> entry : programs.entrySet()) {
            final Value value = molang.value(entry.getValue());
            // Non-string results are dropped, so the bone stays declared but gets no target.
            if (value.isString()) {
                targets.put(entry.getKey(), value.getAsString());
            }
        }
        // Checked only after every binding has run, so any missing query fails the whole
        // evaluation and the message lists the missing names.
        if (!molang.hasCompleteQueries()) {
            throw new IOException("Attachable binding requires unsupported queries " + molang.missingQueries());
        }
        return new Resolved(programs.keySet(), targets);
    }

    public record Resolved(Set<String> declared, Map<String, String> targets) {
        public static final Resolved EMPTY = new Resolved(Set.of(), Map.of());

        public Resolved {
            declared = Set.copyOf(declared);
            targets = Map.copyOf(targets);
            // Every target must be a declared bone. evaluate always satisfies this, because its
            // targets come from the same program map.
            if (!declared.containsAll(targets.keySet())) {
                throw new IllegalArgumentException("Undeclared attachable binding target");
            }
        }
    }

    public static Map<String, Object> queries(final long levelTick) {
        return Map.of(
            "item_slot_to_bone_name",
            (BedrockActorAnimation.Query) arguments -> {
                // Maps slot names to bone names, for example "main_hand" to "rightitem". Other
                // strings pass through unchanged, and a missing or non-string argument gives an
                // empty string.
                if (!arguments.isEmpty() && arguments.getFirst() instanceof final String slot) {
                    return switch (slot) {
                        case "main_hand" -> "rightitem";
                        case "off_hand" -> "leftitem";
                        default -> slot;
                    };
                }
                return "";
            },
            "time_stamp", (float) levelTick
        );
    }
}
