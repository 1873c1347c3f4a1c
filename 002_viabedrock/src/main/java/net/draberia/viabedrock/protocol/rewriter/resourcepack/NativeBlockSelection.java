package net.draberia.viabedrock.protocol.rewriter.resourcepack;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.NumberTag;
import com.viaversion.nbt.tag.Tag;

import net.draberia.viabedrock.api.model.CustomBlockVisual;

/**
 * Reads the box of a custom block's minecraft:selection_box component.
 */
public final class NativeBlockSelection {

    private NativeBlockSelection() {
    }

    /**
     * The box in block units, or null when the component is disabled or does not decode. The
     * component gives origin and size in pixels, the origin's x and z from the block centre: origin
     * [-8, 0, -8] with size [16, 16, 16] is the full block.
     */
    public static CustomBlockVisual.Box decode(final CompoundTag component) {
        if (component.get("enabled") instanceof NumberTag enabled && enabled.asByte() == 0) {
            return null;
        }
        final double[] origin = vector(component.get("origin"));
        final double[] size = vector(component.get("size"));
        if (origin == null || size == null || size[0] < 0 || size[1] < 0 || size[2] < 0) {
            return null;
        }
        return new CustomBlockVisual.Box((origin[0] + 8d) / 16d, origin[1] / 16d, (origin[2] + 8d) / 16d,
            (origin[0] + 8d + size[0]) / 16d, (origin[1] + size[1]) / 16d, (origin[2] + 8d + size[2]) / 16d);
    }

    static double[] vector(final Tag tag) {
        if (!(tag instanceof ListTag<?> list) || list.size() != 3) return null;
        final double[] vector = new double[3];
        for (int i = 0; i < 3; i++) {
            if (!(list.get(i) instanceof NumberTag number) || !Double.isFinite(number.asDouble())) return null;
            vector[i] = number.asDouble();
        }
        return vector;
    }

}
