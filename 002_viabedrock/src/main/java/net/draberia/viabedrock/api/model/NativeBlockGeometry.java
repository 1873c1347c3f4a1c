package net.draberia.viabedrock.api.model;

import java.util.List;

/**
 * The boxes of a native block that stop the camera, in block coordinates. EMPTY stops nothing.
 */
public record NativeBlockGeometry(List<CustomBlockVisual.Box> cameraBoxes) {

    public static final NativeBlockGeometry EMPTY = new NativeBlockGeometry(List.of());

    public NativeBlockGeometry {
        cameraBoxes = List.copyOf(cameraBoxes);
    }

    /**
     * The camera boxes moved to the block at the given position.
     */
    public List<CustomBlockVisual.Box> cameraBoxesAt(final int x, final int y, final int z) {
        return this.cameraBoxes.stream().map(box -> box.offset(x, y, z)).toList();
    }

}
