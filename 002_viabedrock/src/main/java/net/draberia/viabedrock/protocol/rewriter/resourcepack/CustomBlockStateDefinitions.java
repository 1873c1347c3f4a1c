/*
 * Decides which Java block states may carry custom blocks, and builds blockstate JSON that shows
 * custom models on assigned states and vanilla looks on the others. `create` visits every state
 * once and sends it to a carrier family. Reserved blocks and doors get variants maps, and note
 * blocks get one shared variants map. Redstone wire and mushroom blocks become multiparts whose
 * vanilla parts are guarded by a compressed condition matching the unassigned states. Each family
 * is emitted only when one of its states is assigned, except note block, which is emitted whenever
 * any note block state exists.
 */
package net.draberia.viabedrock.protocol.rewriter.resourcepack;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import net.draberia.viabedrock.api.model.BlockState;
import net.draberia.viabedrock.api.model.ReservedJavaBlocks;
import net.draberia.viabedrock.protocol.BedrockProtocol;

final class CustomBlockStateDefinitions {

    private CustomBlockStateDefinitions() {
    }

    /**
     * A state is a carrier if it is reserved and not waterlogged, is any note block or redstone
     * wire state, is a powered door (identifier ending in _door), or is any mushroom block state.
     * Because && binds tighter than ||, the two door tests apply together.
     */
    static boolean carrier(final BlockState state) {
        return (reserved(state) && !state.hasProperty("waterlogged", "true"))
                || state.namespacedIdentifier().equals("minecraft:note_block")
                || state.namespacedIdentifier().equals("minecraft:redstone_wire")
                || state.identifier().endsWith("_door") && state.hasProperty("powered", "true")
                || mushroom(state);
    }

    /**
     * False whenever the mappings define no reserved blocks.
     */
    static boolean reserved(final BlockState state) {
        final ReservedJavaBlocks reserved = BedrockProtocol.MAPPINGS.getReservedJavaBlocks();
        return reserved != null && reserved.contains(state);
    }

    private static boolean mushroom(final BlockState state) {
        return List.of("mushroom_stem", "red_mushroom_block", "brown_mushroom_block").contains(state.identifier());
    }

    /**
     * Passes the reserved blocks' empty model as the fallback. With no reserved blocks it passes
     * null, which turns off reserved handling in the overload.
     */
    static Map<String, JsonObject> create(final Map<BlockState, Integer> states, final Map<Integer, String> assignments) {
        final ReservedJavaBlocks reserved = BedrockProtocol.MAPPINGS.getReservedJavaBlocks();
        return create(states, assignments, reserved == null ? null : reserved.emptyModel());
    }

    static Map<String, JsonObject> create(final Map<BlockState, Integer> states, final Map<Integer, String> assignments, final String reservedEmptyModel) {
        final Map<String, JsonObject> result = new LinkedHashMap<>();
        final Map<String, JsonObject> reservedVariants = new TreeMap<>();
        // Namespaced ids of reserved blocks that have at least one assigned state; the set is
        // empty when there is no empty model. Only these blocks take the reserved branch.
        final Set<String> assignedReserved = states.entrySet().stream()
                .filter(entry -> reservedEmptyModel != null && reserved(entry.getKey()) && assignments.containsKey(entry.getValue()))
                .map(entry -> entry.getKey().namespacedIdentifier())
                .collect(Collectors.toSet());
        final JsonObject variants = new JsonObject();
        final List<BlockState> vanillaWire = new ArrayList<>();
        final Map<BlockState, String> customWire = new LinkedHashMap<>();
        final Map<String, JsonObject> doors = new LinkedHashMap<>();
        // Identifiers of doors that have any assigned state. Every state of such a door, including
        // unassigned ones, is defined below.
        final Set<String> assignedDoors = states.entrySet().stream()
                .filter(entry -> entry.getKey().identifier().endsWith("_door") && assignments.containsKey(entry.getValue()))
                .map(entry -> entry.getKey().identifier())
                .collect(Collectors.toSet());
        // Each state takes the first matching branch, so a reserved block with assignments is
        // handled as reserved even if it is also a note block or door.
        for (var state : states.entrySet()) {
            if (assignedReserved.contains(state.getKey().namespacedIdentifier())) {
                final String serialized = state.getKey().toBlockStateString();
                // The selector is the property list without brackets: "[facing=north,open=true]"
                // gives "facing=north,open=true", and a state without properties gives "".
                final String selector = serialized.contains("[") ? serialized.substring(serialized.indexOf('[') + 1, serialized.length() - 1) : "";
                // A waterlogged state shows whatever its dry twin shows, so one assignment on the
                // dry state covers both. If the twin or its assignment is missing, the empty model
                // is used.
                final Integer dry = state.getKey().hasProperty("waterlogged", "true") ? states.get(state.getKey().withProperty("waterlogged", "false")) : state.getValue();
                reservedVariants.computeIfAbsent(state.getKey().namespacedIdentifier(), ignored -> new JsonObject()).add(selector, model(dry == null ? reservedEmptyModel : assignments.getOrDefault(dry, reservedEmptyModel), 0));
            } else if (state.getKey().namespacedIdentifier().equals("minecraft:note_block")) {
                final String serialized = state.getKey().toBlockStateString();
                // Unlike the reserved branch there is no bracket check, so note block states are
                // expected to serialize with a property list. Unassigned ones fall back to the
                // vanilla note block model.
                final String variant = serialized.substring(serialized.indexOf('[') + 1, serialized.length() - 1);
                variants.add(variant, model(assignments.getOrDefault(state.getValue(), "minecraft:block/note_block"), 0));
            } else if (state.getKey().namespacedIdentifier().equals("minecraft:redstone_wire")) {
                // Wire states are only sorted into vanilla and custom here; their parts are built
                // after the loop.
                String custom = assignments.get(state.getValue());
                if (custom == null) {
                    vanillaWire.add(state.getKey());
                } else {
                    customWire.put(state.getKey(), custom);
                }
            } else if (assignedDoors.contains(state.getKey().identifier())) {
                final BlockState door = state.getKey();
                final JsonObject doorVariants = doors.computeIfAbsent(door.identifier(), ignored -> new JsonObject());
                final String serialized = door.toBlockStateString();
                final String selector = serialized.substring(serialized.indexOf('[') + 1, serialized.length() - 1);
                final String custom = assignments.get(state.getValue());
                if (custom != null) {
                    doorVariants.add(selector, model(custom, 0));
                } else {
                    // Unassigned door states rebuild the vanilla look. The model name comes from
                    // the identifier (a waxed_ prefix is dropped, so waxed_copper_door gives
                    // copper_door) plus half, hinge and open suffixes, with a y rotation taken
                    // from facing.
                    final boolean open = door.hasProperty("open", "true");
                    final boolean right = door.hasProperty("hinge", "right");
                    final int facing = switch (door.properties().get("facing")) {
                        case "east" -> 0;
                        case "south" -> 90;
                        case "west" -> 180;
                        case "north" -> 270;
                        // Any facing other than the four horizontal ones aborts the whole build.
                        default -> throw new IllegalArgumentException("Unknown door facing");
                    };
                    final String name = "minecraft:block/"
                            + (door.identifier().startsWith("waxed_") ? door.identifier().substring(6) : door.identifier())
                            + (door.hasProperty("half", "upper") ? "_top" : "_bottom")
                            + (right ? "_right" : "_left")
                            + (open ? "_open" : "");
                    // An open door turns 90 degrees toward its hinge: facing north (270), open,
                    // right hinge gives 180, and facing east, open, left gives 90. `floorMod`
                    // wraps negative sums, so east, open, right gives -90 and then 270.
                    doorVariants.add(selector, model(name, Math.floorMod(facing + (open ? (right ? -90 : 90) : 0), 360)));
                }
            }
        }
        // `reservedVariants` is a `TreeMap`, so reserved blocks are output in name order, and
        // doors follow in first-seen order.
        reservedVariants.forEach((name, blockVariants) -> {
            final JsonObject definition = new JsonObject();
            definition.add("variants", blockVariants);
            result.put(name, definition);
        });
        doors.forEach((name, doorVariants) -> {
            final JsonObject definition = new JsonObject();
            definition.add("variants", doorVariants);
            result.put(name, definition);
        });
        if (!variants.isEmpty()) {
            final JsonObject note = new JsonObject();
            note.add("variants", variants);
            // The key has no namespace, so `writeStateDefinitions` places it under minecraft.
            result.put("note_block", note);
        }
        if (!customWire.isEmpty()) {
            final JsonArray parts = new JsonArray();
            // `condition` returns null when every wire state is assigned, and then no vanilla dust
            // parts are emitted.
            final JsonObject vanilla = condition(vanillaWire);
            if (vanilla != null) {
                final JsonArray dot = new JsonArray();
                // The dot shows when no side connects or when two perpendicular sides connect, for
                // example east and north.
                dot.add(properties(Map.of("east", "none", "north", "none", "south", "none", "west", "none")));
                for (List<String> pair : List.of(List.of("east", "north"), List.of("east", "south"), List.of("south", "west"), List.of("north", "west"))) {
                    dot.add(properties(Map.of(pair.get(0), "side|up", pair.get(1), "side|up")));
                }
                final JsonObject dotCondition = new JsonObject();
                dotCondition.add("OR", dot);
                parts.add(part(and(vanilla, dotCondition), "minecraft:block/redstone_dust_dot", 0));
                parts.add(part(and(vanilla, properties(Map.of("north", "side|up"))), "minecraft:block/redstone_dust_side0", 0));
                parts.add(part(and(vanilla, properties(Map.of("south", "side|up"))), "minecraft:block/redstone_dust_side_alt0", 0));
                parts.add(part(and(vanilla, properties(Map.of("east", "side|up"))), "minecraft:block/redstone_dust_side_alt1", 270));
                parts.add(part(and(vanilla, properties(Map.of("west", "side|up"))), "minecraft:block/redstone_dust_side1", 270));
                List<String> directions = List.of("north", "east", "south", "west");
                for (int index = 0; index < directions.size(); index++) {
                    parts.add(part(and(vanilla, properties(Map.of(directions.get(index), "up"))), "minecraft:block/redstone_dust_up", index * 90));
                }
            }
            // A condition on every property of a wire state selects just that state.
            customWire.forEach((wireState, customModel) -> parts.add(part(properties(wireState.properties()), customModel, 0)));
            final JsonObject wire = new JsonObject();
            wire.add("multipart", parts);
            result.put("redstone_wire", wire);
        }
        // Each mushroom block with any assigned state becomes a multipart: first the face parts
        // for its unassigned states, then one part per assigned state.
        states.keySet().stream().filter(CustomBlockStateDefinitions::mushroom).map(BlockState::identifier).distinct().forEach(name -> {
            List<Map.Entry<BlockState, Integer>> blockStates = states.entrySet().stream().filter(entry -> entry.getKey().identifier().equals(name)).toList();
            if (blockStates.stream().noneMatch(entry -> assignments.containsKey(entry.getValue()))) return;
            final JsonArray parts = new JsonArray();
            final JsonObject vanilla = condition(blockStates.stream().filter(entry -> !assignments.containsKey(entry.getValue())).map(Map.Entry::getKey).toList());
            if (vanilla != null) {
                List<String> faceDirections = List.of("north", "east", "south", "west", "up", "down");
                for (int faceIndex = 0; faceIndex < faceDirections.size(); faceIndex++) {
                    for (boolean outside : List.of(false, true)) {
                        // A false face uses the inside texture and a true face uses the block's
                        // own texture. Horizontal faces rotate around y by index times 90 (north
                        // 0, east 90, south 180, west 270), while up and down get x 270 and 90
                        // instead.
                        JsonObject face = part(and(vanilla, properties(Map.of(faceDirections.get(faceIndex), Boolean.toString(outside)))), "minecraft:block/" + (outside ? name : "mushroom_block_inside"), faceIndex < 4 ? faceIndex * 90 : 0);
                        JsonObject applied = face.getAsJsonObject("apply");
                        if (faceIndex >= 4) applied.addProperty("x", faceIndex == 4 ? 270 : 90);
                        // uvlock is set on every outside face except north.
                        if (outside && faceIndex != 0) applied.addProperty("uvlock", true);
                        parts.add(face);
                    }
                }
            }
            blockStates.forEach(entry -> {
                final String custom = assignments.get(entry.getValue());
                if (custom != null) parts.add(part(properties(entry.getKey().properties()), custom, 0));
            });
            final JsonObject definition = new JsonObject();
            definition.add("multipart", parts);
            result.put(name, definition);
        });
        return result;
    }

    /**
     * Builds a condition that matches exactly the given states, using the first state's sorted
     * property keys; all states are assumed to share those keys. An empty list returns null.
     */
    static JsonObject condition(final List<BlockState> states) {
        if (states.isEmpty()) return null;
        return condition(states, states.get(0).properties().keySet().stream().sorted().toList(), 0);
    }

    /**
     * Recursive. At each depth it splits the states by one key's value, builds the condition for
     * the rest of the keys, and merges values whose sub-conditions serialize identically. For
     * example, power 0 and 1 with equal remainders become {"power":"0|1"} AND that remainder. One
     * alternative is returned bare, and several are wrapped in OR; past the last key, an empty
     * object means no constraint.
     */
    private static JsonObject condition(final List<BlockState> states, final List<String> keys, final int depth) {
        if (depth == keys.size()) return new JsonObject();
        final String key = keys.get(depth);
        // The `TreeMap` keeps output deterministic, ordering values as strings, so "10" sorts
        // before "2".
        final Map<String, List<BlockState>> branches = new TreeMap<>();
        for (final var state : states) {
            branches.computeIfAbsent(state.properties().get(key), ignored -> new ArrayList<>()).add(state);
        }
        final Map<String, JsonObject> suffixes = new LinkedHashMap<>();
        final Map<String, List<String>> equivalent = new LinkedHashMap<>();
        branches.forEach((value, branch) -> {
            final JsonObject suffix = condition(branch, keys, depth + 1);
            final String serialized = suffix.toString();
            suffixes.putIfAbsent(serialized, suffix);
            equivalent.computeIfAbsent(serialized, ignored -> new ArrayList<>()).add(value);
        });
        final JsonArray alternatives = new JsonArray();
        equivalent.forEach((suffix, values) -> alternatives.add(and(properties(Map.of(key, String.join("|", values))), suffixes.get(suffix))));
        if (alternatives.size() == 1) return alternatives.get(0).getAsJsonObject();
        JsonObject result = new JsonObject();
        result.add("OR", alternatives);
        return result;
    }

    /**
     * An empty object acts as always-true and is dropped, so joining with it returns the other
     * side unchanged.
     */
    private static JsonObject and(final JsonObject first, final JsonObject second) {
        if (first.isEmpty()) return second;
        if (second.isEmpty()) return first;
        final JsonArray conditions = new JsonArray();
        conditions.add(first);
        conditions.add(second);
        final JsonObject result = new JsonObject();
        result.add("AND", conditions);
        return result;
    }

    private static JsonObject properties(final Map<String, String> properties) {
        final JsonObject result = new JsonObject();
        // Sorted keys give a stable property order in the JSON.
        new TreeMap<>(properties).forEach(result::addProperty);
        return result;
    }

    private static JsonObject part(final JsonObject condition, final String name, final int rotation) {
        final JsonObject part = new JsonObject();
        part.add("when", condition);
        part.add("apply", model(name, rotation));
        return part;
    }

    private static JsonObject model(final String name, final int rotation) {
        final JsonObject model = new JsonObject();
        model.addProperty("model", name);
        // The y rotation is written only when it is nonzero.
        if (rotation != 0) model.addProperty("y", rotation);
        return model;
    }

}
