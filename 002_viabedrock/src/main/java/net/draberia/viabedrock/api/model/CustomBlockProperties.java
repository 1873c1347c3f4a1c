/*
 * Holds the physical data of each custom block state and carries it to JSON and back. encode
 * builds a versioned document from CustomBlockVisual records, keyed by Java state. decode checks
 * the same three header numbers, then maps each state back to a record through Gson. The *At
 * methods turn boxes in block coordinates into world boxes by adding the block position plus that
 * position's random offset.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.libs.gson.Gson;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.protocol.data.ProtocolConstants;

/**
 * The physical side of a custom block, which the client reads from the converted pack's
 * custom_blocks.json: its boxes in block coordinates, random offset, occlusion and light.
 */
public record CustomBlockProperties(
    List<CustomBlockVisual.Box> collisionBoxes,
    List<CustomBlockVisual.Box> selectionBoxes,
    CustomBlockOffset randomOffset,
    boolean occluding,
    int lightEmission,
    int lightDampening
) {

    private static final Gson GSON = new Gson();

    /**
     * The copies make both box lists immutable, and List.copyOf throws on a null list or element.
     * A null offset becomes NONE, so at() can always call randomOffset.at.
     */
    public CustomBlockProperties {
        collisionBoxes = List.copyOf(collisionBoxes);
        selectionBoxes = List.copyOf(selectionBoxes);
        if (randomOffset == null) {
            randomOffset = CustomBlockOffset.NONE;
        }
    }

    public static CustomBlockProperties of(final CustomBlockVisual visual) {
        return new CustomBlockProperties(visual.collisionBoxes(), visual.selectionBoxes(), visual.randomOffset(), visual.occluding(),
            visual.lightEmission(), visual.lightDampening());
    }

    /**
     * Writes the header fields decode requires, then the properties by Java state, sorted so the
     * output is stable.
     */
    public static JsonObject encode(final Collection<CustomBlockVisual> visuals) {
        final JsonObject root = new JsonObject();
        root.addProperty("format", 1);
        root.addProperty("bedrock_protocol", ProtocolConstants.BEDROCK_PROTOCOL_VERSION);
        root.addProperty("java_protocol", ProtocolConstants.JAVA_VERSION.getVersion());
        final JsonObject states = new JsonObject();
        // Sorting by state fixes the key order, so the same visuals give the same JSON whatever
        // the collection's iteration order.
        visuals.stream()
            .sorted(Comparator.comparingInt(CustomBlockVisual::javaState))
            .forEach(visual -> states.add(String.valueOf(visual.javaState()), GSON.toJsonTree(of(visual))));
        root.add("states", states);
        return root;
    }

    public static Map<Integer, CustomBlockProperties> decode(final JsonElement value) {
        final JsonObject root = value.getAsJsonObject();
        // intValueExact throws ArithmeticException for a fractional or out-of-range number such as
        // 1.5. Only exact integers reach the comparison.
        if (root.get("format").getAsBigDecimal().intValueExact() != 1
            || root.get("bedrock_protocol").getAsBigDecimal().intValueExact() != ProtocolConstants.BEDROCK_PROTOCOL_VERSION
            || root.get("java_protocol").getAsBigDecimal().intValueExact() != ProtocolConstants.JAVA_VERSION.getVersion()) {
            throw new IllegalArgumentException("Unsupported custom block metadata version");
        }
        final Map<Integer, CustomBlockProperties> properties = new LinkedHashMap<>();
        for (final Map.Entry<String, JsonElement> entry : root.getAsJsonObject("states").entrySet()) {
            final int state = Integer.parseInt(entry.getKey());
            final CustomBlockProperties decoded = GSON.fromJson(entry.getValue(), CustomBlockProperties.class);
            // A negative state is rejected, and so is a key that parses to a state already seen,
            // such as "07" after "7". putIfAbsent returns the earlier value in that case, which
            // makes the check non-null.
            if (state < 0 || properties.putIfAbsent(state, decoded) != null) {
                throw new IllegalArgumentException("Invalid custom block state");
            }
        }
        // Map.copyOf returns an unmodifiable map whose iteration order is unspecified, so the
        // LinkedHashMap order does not carry over.
        return Map.copyOf(properties);
    }

    /**
     * The collision boxes in world coordinates for the block at the given position, moved by its
     * random offset.
     */
    public List<CustomBlockVisual.Box> collisionBoxesAt(final int x, final int y, final int z) {
        return this.at(this.collisionBoxes, x, y, z);
    }

    public List<CustomBlockVisual.Box> selectionBoxesAt(final int x, final int y, final int z) {
        return this.at(this.selectionBoxes, x, y, z);
    }

    /**
     * The camera stops at the block's collision boxes.
     */
    public List<CustomBlockVisual.Box> cameraBoxesAt(final int x, final int y, final int z) {
        return this.collisionBoxesAt(x, y, z);
    }

    private List<CustomBlockVisual.Box> at(final List<CustomBlockVisual.Box> boxes, final int x, final int y, final int z) {
        // All boxes of one block share a single offset, so they move together. For example, a box
        // from 0 to 1 at x=5 with an x offset of 0.25 spans 5.25 to 6.25.
        final CustomBlockOffset.Offset offset = this.randomOffset.at(x, y, z);
        return boxes.stream().map(box -> box.offset(x + offset.x(), y + offset.y(), z + offset.z())).toList();
    }

}
