/*
 * Moves custom block face-culling data between per-state model JSON and a versioned document, and
 * tests face coverage. encode pulls the culling property out of each state's model JSON into one
 * document stamped with format, Bedrock and Java protocol numbers. decode checks those stamps and
 * turns each state entry into a validated Definition that holds per-direction rectangle lists.
 * covers decides whether a set of rectangles fully hides another set.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.libs.gson.Gson;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.draberia.viabedrock.protocol.data.ProtocolConstants;

/** Face-culling metadata for custom blocks, stored per Java block state. */
public final class CustomBlockCulling {

    public static final String KEY = "viabedrock_culling";
    public static final String RESOURCE_PATH = "assets/viabedrock/block_culling.json";
    private static final Gson GSON = new Gson();

    private CustomBlockCulling() {
    }

    public static JsonElement json(final Object value) {
        return GSON.toJsonTree(value);
    }

    /** Parses a JSON array of at most 512 culling rules. */
    public static List<Rule> rules(final JsonElement json) {
        // The size is checked before any rule is parsed, and input that is not an array throws
        // from getAsJsonArray.
        if (json.getAsJsonArray().size() > 512) {
            throw new IllegalArgumentException("Too many face culling rules");
        }
        final List<Rule> rules = new ArrayList<>();
        for (final JsonElement value : json.getAsJsonArray()) {
            rules.add(GSON.fromJson(value, Rule.class));
        }
        // The returned list is unmodifiable, and List.copyOf throws if a JSON null parsed to a
        // null rule.
        return List.copyOf(rules);
    }

    public static JsonObject encode(final Map<Integer, CustomBlockVisual> states) {
        final JsonObject root = new JsonObject();
        root.addProperty("format", 1);
        root.addProperty("bedrock_protocol", 2225);
        root.addProperty("java_protocol", ProtocolConstants.JAVA_VERSION.getVersion());
        final JsonObject encoded = new JsonObject();
        // Sorting by state id makes the output stable for the same input map. States whose model
        // lacks the culling property are left out, and each model string must parse to a JSON
        // object.
        states.entrySet().stream()
            .sorted(Map.Entry.comparingByKey())
            .forEach(entry -> {
                final JsonObject model = JsonParser.parseString(entry.getValue().modelJson()).getAsJsonObject();
                if (model.has(KEY)) {
                    encoded.add(String.valueOf(entry.getKey()), model.get(KEY));
                }
            });
        root.add("states", encoded);
        return root;
    }

    public static Map<Integer, Definition> decode(final JsonElement value) {
        final JsonObject root = value.getAsJsonObject();
        // intValueExact throws on fractional values such as 1.5, so each stamp must be an exact
        // integer; a missing stamp makes get return null and fails.
        if (root.get("format").getAsBigDecimal().intValueExact() != 1
            || root.get("bedrock_protocol").getAsBigDecimal().intValueExact() != 2225
            || root.get("java_protocol").getAsBigDecimal().intValueExact() != ProtocolConstants.JAVA_VERSION.getVersion()) {
            throw new IllegalArgumentException("Unsupported block culling metadata version");
        }
        final JsonObject states = root.getAsJsonObject("states");
        final Map<Integer, Definition> definitions = new LinkedHashMap<>();
        for (final Map.Entry<String, JsonElement> entry : states.entrySet()) {
            final int state = Integer.parseInt(entry.getKey());
            // Keys such as "01" and "1" parse to the same state, which putIfAbsent reports as a
            // duplicate; non-numeric keys throw from parseInt.
            if (state < 0 || definitions.putIfAbsent(state, GSON.fromJson(entry.getValue(), Definition.class)) != null) {
                throw new IllegalArgumentException("Invalid custom culling state");
            }
        }
        // Map.copyOf returns an unmodifiable map that does not keep the insertion order.
        return Map.copyOf(definitions);
    }

    /**
     * Verifies that the union of covering rectangles contains every target point.
     * Rectangle boundaries are inclusive.
     */
    public static boolean covers(final List<Rectangle> target, final List<Rectangle> covering) {
        // An empty target list also yields false, not true.
        if (target.isEmpty() || covering.isEmpty()) {
            return false;
        }
        for (final Rectangle targetRectangle : target) {
            // Each target is cut into strips at every covering edge that lies strictly inside it;
            // within a strip no covering rectangle starts or ends, so coverage there depends only
            // on v.
            final Set<Double> uBoundaries = new TreeSet<>(List.of(targetRectangle.minU(), targetRectangle.maxU()));
            for (final Rectangle coveringRectangle : covering) {
                if (coveringRectangle.minU() > targetRectangle.minU() && coveringRectangle.minU() < targetRectangle.maxU()) {
                    uBoundaries.add(coveringRectangle.minU());
                }
                if (coveringRectangle.maxU() > targetRectangle.minU() && coveringRectangle.maxU() < targetRectangle.maxU()) {
                    uBoundaries.add(coveringRectangle.maxU());
                }
            }
            final List<Double> columns = new ArrayList<>(uBoundaries);
            for (int column = 1; column < columns.size(); column++) {
                final double minU = columns.get(column - 1);
                final double maxU = columns.get(column);
                // Only rectangles spanning the whole strip count. Sorted by minV, they are merged
                // upward from the target's minV, and a gap ends the walk. Example: a target of
                // 0..1 on both axes with covering rectangles u 0..0.5 and u 0.5..1, each of full
                // height, gives strips 0..0.5 and 0.5..1; each strip reaches v 1, so the result is
                // true.
                final List<Rectangle> intervals = covering.stream()
                    .filter(coveringRectangle -> coveringRectangle.minU() <= minU && coveringRectangle.maxU() >= maxU)
                    .sorted(Comparator.comparingDouble(Rectangle::minV))
                    .toList();
                double reachable = targetRectangle.minV();
                for (final Rectangle interval : intervals) {
                    // Because bounds are inclusive, an interval that starts exactly at reachable
                    // continues the run.
                    if (interval.minV() > reachable) {
                        break;
                    }
                    reachable = Math.max(reachable, interval.maxV());
                    if (reachable >= targetRectangle.maxV()) {
                        break;
                    }
                }
                if (reachable < targetRectangle.maxV()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Axis indices follow X = 0, Y = 1, Z = 2, the same order as CollisionContact.Box. The
     * constants come in opposite pairs at ordinals 2k and 2k + 1, which opposite relies on, so
     * reordering them breaks it.
     */
    public enum Direction {
        DOWN(1, false),
        UP(1, true),
        NORTH(2, false),
        SOUTH(2, true),
        WEST(0, false),
        EAST(0, true);

        private final int axis;
        private final boolean positive;

        Direction(final int axis, final boolean positive) {
            this.axis = axis;
            this.positive = positive;
        }

        public int axis() {
            return axis;
        }

        public boolean positive() {
            return positive;
        }

        public Direction opposite() {
            // Flipping the lowest ordinal bit swaps DOWN with UP, NORTH with SOUTH and WEST with
            // EAST.
            return values()[ordinal() ^ 1];
        }
    }

    public enum Condition {
        DEFAULT,
        SAME_BLOCK,
        SAME_BLOCK_PERMUTATION,
        SAME_CULLING_LAYER;

        /**
         * A missing value means DEFAULT. Only the three listed strings are accepted, and any other
         * string, "default" included, throws.
         */
        public static Condition fromAuthored(final String value) {
            if (value == null) {
                return DEFAULT;
            }
            return switch (value) {
                case "same_block" -> SAME_BLOCK;
                case "same_block_permutation" -> SAME_BLOCK_PERMUTATION;
                case "same_culling_layer" -> SAME_CULLING_LAYER;
                default -> throw new IllegalArgumentException("Unsupported authored culling condition: " + value);
            };
        }

    }

    public record Rule(Direction direction, Condition condition, boolean cullAgainstFullAndOpaque) {

        public Rule {
            if (direction == null || condition == null) {
                throw new IllegalArgumentException("Missing culling rule direction or condition");
            }
        }

    }

    /** A finite, non-empty rectangle in (u, v) face coordinates. */
    public record Rectangle(double minU, double minV, double maxU, double maxV) {

        public Rectangle {
            if (!Double.isFinite(minU) || !Double.isFinite(minV) || !Double.isFinite(maxU) || !Double.isFinite(maxV) || minU >= maxU || minV >= maxV) {
                throw new IllegalArgumentException("Invalid culling face rectangle");
            }
        }

    }

    /**
     * Each string is limited to 4,096 characters, there are at most six slice entries, and each
     * slice holds at most 16,384 rectangles. The constructor swaps slices and directions for
     * unmodifiable copies, so later changes to the caller's collections do not reach the record; a
     * null rectangle list or a null element in either collection throws.
     */
    public record Definition(String identifier, String permutation, String layer, Map<Direction, List<Rectangle>> slices, Set<Direction> directions) {

        public Definition {
            if (identifier == null || permutation == null || layer == null || slices == null || directions == null
                || identifier.length() > 4_096 || permutation.length() > 4_096 || layer.length() > 4_096 || slices.size() > 6) {
                throw new IllegalArgumentException("Invalid custom culling definition");
            }
            final Map<Direction, List<Rectangle>> copiedSlices = new LinkedHashMap<>();
            slices.forEach((direction, rectangles) -> {
                if (direction == null || rectangles.size() > 16_384) {
                    throw new IllegalArgumentException("Invalid culling face slice");
                }
                copiedSlices.put(direction, List.copyOf(rectangles));
            });
            slices = Map.copyOf(copiedSlices);
            final Set<Direction> copiedDirections = EnumSet.noneOf(Direction.class);
            copiedDirections.addAll(directions);
            directions = Collections.unmodifiableSet(copiedDirections);
        }

        /**
         * A direction without a slice gives an empty list, not null.
         */
        public List<Rectangle> slice(final Direction direction) {
            return slices.getOrDefault(direction, List.of());
        }
    }

}
