// Stand-in for the game's class net.minecraft.world.phys.shapes.Shapes.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0.0, 0.0, 0.0, 1.0, 1.0, 1.0)));

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape box(final double minX, final double minY, final double minZ, final double maxX, final double maxY, final double maxZ) {
        return create(new AABB(minX, minY, minZ, maxX, maxY, maxZ));
    }

    public static VoxelShape create(final AABB box) {
        return new VoxelShape(List.of(box));
    }

    public static VoxelShape create(final double minX, final double minY, final double minZ, final double maxX, final double maxY, final double maxZ) {
        return box(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Just concatenates the box lists; the game merges them into one union.
     */
    public static VoxelShape or(final VoxelShape first, final VoxelShape... others) {
        final List<AABB> boxes = new ArrayList<>(first.boxes);
        for (final VoxelShape other : others) boxes.addAll(other.boxes);
        return new VoxelShape(boxes);
    }

    public static boolean equal(final VoxelShape first, final VoxelShape second) {
        return first == second || new java.util.HashSet<>(first.boxes).equals(new java.util.HashSet<>(second.boxes));
    }

    /**
     * Returns true for any non-empty side that the op keeps alone, even when the other shape
     * covers it, unlike the game's region test.
     */
    public static boolean joinIsNotEmpty(final VoxelShape first, final VoxelShape second, final BooleanOp op) {
        if (op.apply(true, false) && !first.isEmpty() || op.apply(false, true) && !second.isEmpty()) return true;
        for (final AABB a : first.boxes) {
            for (final AABB b : second.boxes) {
                if (op.apply(true, true) && a.intersects(b)) return true;
            }
        }
        return false;
    }

    public interface DoubleLineConsumer {
        void consume(double minX, double minY, double minZ, double maxX, double maxY, double maxZ);
    }
}
