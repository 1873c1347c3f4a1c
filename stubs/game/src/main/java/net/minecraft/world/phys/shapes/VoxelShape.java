// Stand-in for the game's class net.minecraft.world.phys.shapes.VoxelShape: a shape kept as its list of boxes.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(final List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return this.boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        return this.boxes;
    }

    public AABB bounds() {
        if (this.boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB bounds = this.boxes.getFirst();
        for (final AABB box : this.boxes) bounds = bounds.minmax(box);
        return bounds;
    }

    public double min(final Direction.Axis axis) {
        if (this.boxes.isEmpty()) return Double.POSITIVE_INFINITY;
        final AABB bounds = bounds();
        return axis.choose(bounds.minX, bounds.minY, bounds.minZ);
    }

    public double max(final Direction.Axis axis) {
        if (this.boxes.isEmpty()) return Double.NEGATIVE_INFINITY;
        final AABB bounds = bounds();
        return axis.choose(bounds.maxX, bounds.maxY, bounds.maxZ);
    }

    public VoxelShape move(final double x, final double y, final double z) {
        return new VoxelShape(this.boxes.stream().map(box -> box.move(x, y, z)).toList());
    }

    public VoxelShape move(final net.minecraft.core.Vec3i offset) {
        return move(offset.getX(), offset.getY(), offset.getZ());
    }

    /**
     * Returns the same boxes unmerged, where the game merges them into fewer boxes.
     */
    public VoxelShape optimize() {
        return this;
    }

    public void forAllBoxes(final Shapes.DoubleLineConsumer consumer) {
        for (final AABB box : this.boxes) consumer.consume(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }

    /**
     * Keeps whole boxes that lie exactly on the face, where the game returns a thin slice at that
     * face.
     */
    public VoxelShape getFaceShape(final Direction direction) {
        final List<AABB> face = new ArrayList<>();
        final boolean positive = direction.getAxisDirection() == Direction.AxisDirection.POSITIVE;
        for (final AABB box : this.boxes) {
            final double edge = direction.getAxis().choose(positive ? box.maxX : box.minX, positive ? box.maxY : box.minY, positive ? box.maxZ : box.minZ);
            if (edge == (positive ? 1.0 : 0.0)) face.add(box);
        }
        return new VoxelShape(face);
    }
}
