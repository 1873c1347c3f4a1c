package net.draberia.viabedrock.protocol.rewriter.resourcepack;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.NumberTag;

import net.draberia.viabedrock.api.model.CustomBlockVisual;

/**
 * The minecraft:transformation of a custom block as it moves the block's physical boxes, in block
 * units: scale about the scale pivot, quarter turns about the rotation pivot (X, then Y, then Z),
 * then translation. Pivots are offsets from the block centre.
 */
public final class NativeBlockTransform {

    private final double[] scale;
    private final double[] scalePivot;
    private final double[] rotationPivot;
    private final double[] translation;
    private final int[] quarterTurns;

    /**
     * @param component the transformation component, or null for none
     */
    public NativeBlockTransform(final CompoundTag component) {
        this.scale = new double[]{number(component, "SX", 1d), number(component, "SY", 1d), number(component, "SZ", 1d)};
        this.scalePivot = new double[]{0.5d + number(component, "SXP", 0d), 0.5d + number(component, "SYP", 0d), 0.5d + number(component, "SZP", 0d)};
        this.rotationPivot = new double[]{0.5d + number(component, "RXP", 0d), 0.5d + number(component, "RYP", 0d), 0.5d + number(component, "RZP", 0d)};
        this.translation = new double[]{number(component, "TX", 0d), number(component, "TY", 0d), number(component, "TZ", 0d)};
        this.quarterTurns = new int[]{(int) number(component, "RX", 0d), (int) number(component, "RY", 0d), (int) number(component, "RZ", 0d)};
    }

    /**
     * The box through the transformation: the bounds of its moved corners.
     */
    public CustomBlockVisual.Box box(final CustomBlockVisual.Box box) {
        final double[] min = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        final double[] max = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        for (int corner = 0; corner < 8; corner++) {
            final double[] point = this.point(new double[]{
                (corner & 1) == 0 ? box.minX() : box.maxX(),
                (corner & 2) == 0 ? box.minY() : box.maxY(),
                (corner & 4) == 0 ? box.minZ() : box.maxZ()});
            for (int axis = 0; axis < 3; axis++) {
                min[axis] = Math.min(min[axis], point[axis]);
                max[axis] = Math.max(max[axis], point[axis]);
            }
        }
        return new CustomBlockVisual.Box(min[0], min[1], min[2], max[0], max[1], max[2]);
    }

    private double[] point(final double[] input) {
        final double[] point = new double[3];
        for (int axis = 0; axis < 3; axis++) {
            point[axis] = (input[axis] - this.scalePivot[axis]) * this.scale[axis] + this.scalePivot[axis] - this.rotationPivot[axis];
        }
        for (int axis = 0; axis < 3; axis++) {
            // A quarter turn about an axis maps (a, b) of the other two axes to (-b, a).
            final int first = (axis + 1) % 3;
            final int second = (axis + 2) % 3;
            for (int turn = 0; turn < Math.floorMod(this.quarterTurns[axis], 4); turn++) {
                final double a = point[first];
                point[first] = -point[second];
                point[second] = a;
            }
        }
        for (int axis = 0; axis < 3; axis++) {
            point[axis] += this.rotationPivot[axis] + this.translation[axis];
        }
        return point;
    }

    private static double number(final CompoundTag component, final String key, final double fallback) {
        return component != null && component.get(key) instanceof NumberTag tag ? tag.asDouble() : fallback;
    }

}
