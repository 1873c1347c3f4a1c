package net.draberia.viabedrock.protocol.storage;

import java.util.List;
import java.util.Map;

/**
 * The voxel shapes the server defines for custom block geometry.
 */
public final class VoxelShapeRegistry {

    private VoxelShapeRegistry() {
    }

    /**
     * All shapes, with their names by index and how many of them are custom.
     */
    public record Snapshot(List<Shape> shapes, Map<String, Integer> names, int customShapeCount) {
    }

    /**
     * A grid of xSize * ySize * zSize cells, each filled or not, with the grid planes along each
     * axis.
     */
    public record Shape(int xSize, int ySize, int zSize, byte[] cells, List<Float> xCoordinates, List<Float> yCoordinates, List<Float> zCoordinates) {
    }

}
