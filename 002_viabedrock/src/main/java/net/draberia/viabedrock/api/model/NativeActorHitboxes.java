/*
 * Turns Bedrock entity data into axis-aligned boxes for picking, and builds a padded box from
 * plain width and height. read parses the hitbox list from a compound tag. picking widens such
 * boxes by PICK_PADDING, and physical makes one box from dimensions. Every Box rejects non-finite
 * or out-of-range coordinates and a minimum above its maximum.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.FloatTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.api.minecraft.entitydata.EntityData;

import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.types.entitydata.EntityDataTypesBedrock;

public final class NativeActorHitboxes {

    public static final int MAX_BOXES = 256;
    public static final float PICK_PADDING = 0.1F;
    private static final float MAX_COORDINATE = 1_000_000_000F;
    public static final String LEASH_KNOT = "minecraft:leash_knot";
    public static final float LEASH_KNOT_SIZE = 0.5F;

    private NativeActorHitboxes() {
    }

    // Any malformed or out-of-range entry discards the whole list.
    public static List<Box> read(final EntityData metadata) {
        // Returns an empty list when the data is missing or not a tag, Hitboxes is missing or not
        // a list, or the list holds more than MAX_BOXES entries.
        if (metadata == null || metadata.dataType() != EntityDataTypesBedrock.TAG || !(metadata.value() instanceof CompoundTag flags) || !(flags.get("Hitboxes") instanceof ListTag<?> serialized) || serialized.size() > MAX_BOXES) {
            return List.of();
        }
        final List<Box> boxes = new ArrayList<>(serialized.size());
        for (Tag value : serialized) {
            if (!(value instanceof CompoundTag tag)) {
                return List.of();
            }
            // A missing or non-float component reads as 0.
            final Position3f from = vector(tag, "Min");
            final Position3f to = vector(tag, "Max");
            final Position3f origin = vector(tag, "Pivot");
            if (!valid(from) || !valid(to) || !valid(origin)) {
                return List.of();
            }
            // Min and Max are sorted per axis, so swapped corners still give a valid box; e.g.
            // MinX 1 and MaxX -1 give minimum x -1 and maximum x 1.
            boxes.add(new Box(origin, new Position3f(Math.min(from.x(), to.x()), Math.min(from.y(), to.y()), Math.min(from.z(), to.z())), new Position3f(Math.max(from.x(), to.x()), Math.max(from.y(), to.y()), Math.max(from.z(), to.z()))));
        }
        return List.copyOf(boxes);
    }

    /**
     * Grows every box by PICK_PADDING on each side with the pivot unchanged; e.g. x from 0 to 1
     * becomes -0.1 to 1.1.
     */
    public static List<Box> picking(final List<Box> regions) {
        final List<Box> padded = new ArrayList<>(regions.size());
        for (Box region : regions) {
            padded.add(new Box(region.pivot(), region.minimum().subtract(PICK_PADDING, PICK_PADDING, PICK_PADDING), region.maximum().add(PICK_PADDING, PICK_PADDING, PICK_PADDING)));
        }
        return List.copyOf(padded);
    }

    /**
     * Builds a box centred on the origin, padded by PICK_PADDING on each side, with its pivot at
     * halfHeight minus originOffset. E.g. width 0.6, height 1.8 and offset 0 give corners (-0.4,
     * -1.0, -0.4) and (0.4, 1.0, 0.4) and pivot y 0.9.
     */
    public static Box physical(final float width, final float height, final float originOffset) {
        if (!Float.isFinite(width) || !Float.isFinite(height) || !Float.isFinite(originOffset) || width < 0 || height < 0) {
            throw new IllegalArgumentException("Invalid physical picking dimensions");
        }
        final float halfWidth = width * 0.5F + PICK_PADDING;
        final float halfHeight = height * 0.5F;
        return new Box(new Position3f(0, halfHeight - originOffset, 0), new Position3f(-halfWidth, -halfHeight - PICK_PADDING, -halfWidth), new Position3f(halfWidth, halfHeight + PICK_PADDING, halfWidth));
    }

    private static Position3f vector(final CompoundTag tag, final String axis) {
        return new Position3f(component(tag, axis + "X"), component(tag, axis + "Y"), component(tag, axis + "Z"));
    }

    private static float component(final CompoundTag tag, final String name) {
        return tag.get(name) instanceof FloatTag value ? value.asFloat() : 0F;
    }

    /**
     * Each coordinate must be finite and strictly below MAX_COORDINATE in magnitude.
     */
    private static boolean valid(final Position3f position) {
        return Float.isFinite(position.x()) && Float.isFinite(position.y()) && Float.isFinite(position.z()) && Math.abs(position.x()) < MAX_COORDINATE && Math.abs(position.y()) < MAX_COORDINATE && Math.abs(position.z()) < MAX_COORDINATE;
    }

    public record Box(Position3f pivot, Position3f minimum, Position3f maximum) {

        public Box {
            if (!valid(pivot) || !valid(minimum) || !valid(maximum) || minimum.x() > maximum.x() || minimum.y() > maximum.y() || minimum.z() > maximum.z()) {
                throw new IllegalArgumentException("Invalid native actor picking box");
            }
        }

        public Position3f dimensions() {
            return this.maximum.subtract(this.minimum);
        }

        // The pivot marks the box center; the returned position is the bottom center of the box.
        public Position3f interactionPosition(final Position3f basePosition) {
            final Position3f size = dimensions();
            // With the physical example, size y is 2.0, so y is base - 1.0 + 0.9, which is base -
            // 0.1, lowered by the padding.
            return new Position3f(basePosition.x() + this.pivot.x(), basePosition.y() - size.y() * 0.5F + this.pivot.y(), basePosition.z() + this.pivot.z());
        }

        /**
         * The larger of the x and z sizes.
         */
        public float interactionWidth() {
            final Position3f size = dimensions();
            return Math.max(size.x(), size.z());
        }
    }
}
