package net.draberia.viabedrock.protocol.rewriter.resourcepack;

import com.viaversion.nbt.tag.CompoundTag;

import java.util.List;

import net.draberia.viabedrock.api.model.CustomBlockVisual;

/**
 * Reads the boxes of a custom block's minecraft:collision_box component.
 */
public final class NativeBlockCollision {

    private NativeBlockCollision() {
    }

    /**
     * The collision boxes in block units, moved by the block's transformation: none when the
     * component is disabled or does not decode. Origin and size are read as for the selection box.
     */
    public static List<CustomBlockVisual.Box> decode(final CompoundTag component, final NativeBlockTransform transform) {
        final CustomBlockVisual.Box box = NativeBlockSelection.decode(component);
        return box == null ? List.of() : List.of(transform.box(box));
    }

}
