/*
 * Derives the neighbour-dependent parts of block states: the four side flags of fences, the shape
 * of stairs, and whether kelp becomes its plant form. forEachCandidate finds the positions in a
 * 16x16x16 section worth reshaping by testing the palette once. shape then rebuilds one state by
 * reading neighbours through the supplied lookup function, with a caller-supplied predicate
 * deciding which other blocks count as full. Neighbours are read at the same y, except for kelp,
 * which looks one block up. A null state from the lookup never connects.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.minecraft.chunks.DataPalette;

import java.util.BitSet;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

import net.draberia.viabedrock.api.model.BlockState;

final class ConnectedBlockShapes {

    /**
     * Shared replacement for kelp that has kelp above; it carries no properties, so properties of
     * the original kelp state are not kept.
     */
    private static final BlockState KELP_PLANT = new BlockState("kelp_plant", Map.of());

    private ConnectedBlockShapes() {
    }

    /**
     * True for the three kinds that shape can change; shape returns any other state unchanged.
     */
    static boolean isConnected(final BlockState state) {
        return isFence(state) || isStairs(state) || isKelp(state);
    }

    static void forEachCandidate(final DataPalette palette, final IntPredicate connected, final int minX, final int maxX, final int minZ, final int maxZ, final IntConsumer pos) {
        // Each palette entry is tested once, rather than each of the 4096 blocks, so the scan
        // below costs one bit lookup per block; an empty set skips the scan entirely.
        final BitSet candidates = new BitSet(palette.size());
        for (int i = 0; i < palette.size(); i++) {
            if (connected.test(palette.idByIndex(i))) candidates.set(i);
        }
        if (candidates.isEmpty()) return;
        // y always spans the whole section while x and z cover only [min, max), so callers can
        // limit the scan to some columns. The emitted value packs y<<8 | z<<4 | x, e.g. x=3, y=2,
        // z=5 gives 512+80+3 = 595; the packing only stays unambiguous while x and z are within
        // 0..15.
        for (int y = 0; y < 16; y++) for (int z = minZ; z < maxZ; z++) for (int x = minX; x < maxX; x++) {
            if (candidates.get(palette.paletteIndexAt(palette.index(x, y, z)))) pos.accept((y << 8) | (z << 4) | x);
        }
    }

    static BlockState shape(final BlockPosition pos, final BlockState state, final Function<BlockPosition, BlockState> blocks, final Predicate<BlockState> fullBlock) {
        // Each side is recomputed from the neighbour in that direction, so any side flags already
        // in the state are not consulted.
        if (isFence(state)) {
            return state.withProperties(Map.of(
                    "north", Boolean.toString(connectsFence(state, stateAt(pos, Direction.NORTH, blocks), Direction.NORTH, fullBlock)),
                    "east", Boolean.toString(connectsFence(state, stateAt(pos, Direction.EAST, blocks), Direction.EAST, fullBlock)),
                    "south", Boolean.toString(connectsFence(state, stateAt(pos, Direction.SOUTH, blocks), Direction.SOUTH, fullBlock)),
                    "west", Boolean.toString(connectsFence(state, stateAt(pos, Direction.WEST, blocks), Direction.WEST, fullBlock))
            ));
        }
        if (isKelp(state)) {
            final BlockState up = blocks.apply(new BlockPosition(pos.x(), pos.y() + 1, pos.z()));
            // Only the block directly above matters: kelp or kelp plant above turns this into
            // kelp_plant, otherwise the state stays as it is, as at the top of a column.
            return isKelp(up) ? KELP_PLANT : state;
        }
        if (!isStairs(state)) return state;
        final Direction facing = Direction.from(state.properties().get("facing"));
        // A missing or unknown facing leaves the stair untouched.
        if (facing == null) return state;
        final String half = state.properties().get("half");
        // front is the facing of a same-half stair directly in front, or null. An outer corner
        // needs it turned across this stair's axis, and the block on the side it points away from
        // must not be a same-half stair with this facing. Example: facing NORTH, front EAST;
        // NORTH.left() is WEST, so the shape is outer_right.
        final Direction front = stairFacing(stateAt(pos, facing, blocks), half);
        if (front != null && front.axis() != facing.axis() && isDifferentStairs(stateAt(pos, front.opposite(), blocks), facing, half)) {
            return state.withProperty("shape", front == facing.left() ? "outer_left" : "outer_right");
        }
        // The inner corner check mirrors the outer one with the stair behind, looking at the block
        // beside in back's direction; outer wins because it is tested first. Facing EAST with back
        // NORTH gives inner_left, since EAST.left() is NORTH.
        final Direction back = stairFacing(stateAt(pos, facing.opposite(), blocks), half);
        if (back != null && back.axis() != facing.axis() && isDifferentStairs(stateAt(pos, back, blocks), facing, half)) {
            return state.withProperty("shape", back == facing.left() ? "inner_left" : "inner_right");
        }
        // Also reached when half is missing, because stairFacing returns null for a null half.
        return state.withProperty("shape", "straight");
    }

    static boolean isFence(final BlockState state) {
        // Matches any identifier ending in _fence; fence gates end in _fence_gate and so do not
        // match.
        return state != null && state.identifier().endsWith("_fence");
    }

    static boolean isKelp(final BlockState state) {
        return state != null && (state.identifier().equals("kelp") || state.identifier().equals("kelp_plant"));
    }

    static boolean isStairs(final BlockState state) {
        return state != null && state.identifier().endsWith("_stairs");
    }

    private static boolean connectsFence(final BlockState self, final BlockState other, final Direction direction, final Predicate<BlockState> fullBlock) {
        if (other == null || "air".equals(other.identifier())) return false;
        if (isFence(other)) {
            // Nether brick fences join only each other, and all other fences join only each other.
            return self.identifier().equals("nether_brick_fence") == other.identifier().equals("nether_brick_fence");
        }
        if (other.identifier().endsWith("_fence_gate")) {
            final Direction gate = Direction.from(other.properties().get("facing"));
            // A gate connects when its facing runs across the direction looked in: looking EAST, a
            // gate facing NORTH or SOUTH joins. A gate without a readable facing does not.
            return gate != null && gate.axis() != direction.axis();
        }
        // Stairs join only when their facing is opposite the direction looked in; their half is
        // not considered.
        if (isStairs(other)) return Direction.from(other.properties().get("facing")) == direction.opposite();
        // Slabs count only when double, and snow only at 8 layers.
        if (other.identifier().endsWith("_slab")) return "double".equals(other.properties().get("type"));
        if ("snow".equals(other.identifier())) return "8".equals(other.properties().get("layers"));
        // Every other block is left to the caller's full-block test.
        return fullBlock.test(other);
    }

    /**
     * Non-stairs, a null half and a different half all give null, as does a stair whose facing
     * cannot be read.
     */
    private static Direction stairFacing(final BlockState state, final String half) {
        return !isStairs(state) || half == null || !half.equals(state.properties().get("half")) ? null : Direction.from(state.properties().get("facing"));
    }

    private static boolean isDifferentStairs(final BlockState state, final Direction facing, final String half) {
        // Also true when the block is not a stair at all, since stairFacing then gives null, which
        // differs from the non-null facing the caller passes.
        return stairFacing(state, half) != facing;
    }

    private static BlockState stateAt(final BlockPosition pos, final Direction direction, final Function<BlockPosition, BlockState> blocks) {
        // Horizontal neighbour only; y is unchanged.
        return blocks.apply(new BlockPosition(pos.x() + direction.dx, pos.y(), pos.z() + direction.dz));
    }

    /**
     * The declaration order NORTH, EAST, SOUTH, WEST runs clockwise, and opposite() and left()
     * rely on it through ordinal arithmetic.
     */
    private enum Direction {

        NORTH(0, -1), EAST(1, 0), SOUTH(0, 1), WEST(-1, 0);

        private final int dx;
        private final int dz;

        Direction(final int dx, final int dz) {
            this.dx = dx;
            this.dz = dz;
        }

        /**
         * Case-insensitive lookup; null and unknown names give null instead of throwing.
         */
        static Direction from(final String name) {
            if (name == null) return null;
            try {
                return Direction.valueOf(name.toUpperCase(Locale.ROOT));
            } catch (final IllegalArgumentException ignored) {
                return null;
            }
        }

        Direction opposite() {
            // Adds 2 modulo 4, e.g. EAST (1) gives WEST (3).
            return values()[(ordinal() + 2) & 3];
        }

        Direction left() {
            // Adds 3 modulo 4, which turns counter-clockwise, e.g. NORTH (0) gives WEST (3).
            return values()[(ordinal() + 3) & 3];
        }

        int axis() {
            // 0 for north/south and 1 for east/west, so two directions are perpendicular exactly
            // when their axes differ.
            return this.dx == 0 ? 0 : 1;
        }

    }

}
