package net.draberia.viabedrock.api.model;

import java.util.function.Consumer;

/**
 * Walks the world cells a collision region touches: unloaded chunk columns and the space below
 * the world are solid, and blocks are visited one by one.
 */
public final class MovementCollisionWorld {

    private MovementCollisionWorld() {
    }

    /**
     * Gives a solid box for every chunk column the region touches that is not loaded, as high as
     * the region.
     */
    public static void unloaded(final CollisionContact.Box region, final ColumnTest loadedChunk, final Consumer<CollisionContact.Box> wall) {
        for (int chunkX = floor(region.minX()) >> 4; chunkX <= floor(region.maxX()) >> 4; chunkX++) {
            for (int chunkZ = floor(region.minZ()) >> 4; chunkZ <= floor(region.maxZ()) >> 4; chunkZ++) {
                if (!loadedChunk.test(chunkX, chunkZ)) {
                    wall.accept(new CollisionContact.Box(chunkX << 4, region.minY(), chunkZ << 4, (chunkX << 4) + 16, region.maxY(), (chunkZ << 4) + 16));
                }
            }
        }
    }

    /**
     * A floor under the region's columns from its bottom up to minY, or null when the region
     * stays above minY.
     */
    public static CollisionContact.Box belowWorld(final CollisionContact.Box region, final int minY) {
        return region.minY() < minY ? new CollisionContact.Box(region.minX(), region.minY(), region.minZ(), region.maxX(), minY, region.maxZ()) : null;
    }

    /**
     * Visits every block position the region touches between minY (inclusive) and maxY
     * (exclusive), one block wider on each side for shapes that reach out of their cell such as
     * fences. Columns whose block x and z are not loaded are skipped.
     */
    public static void blocks(final CollisionContact.Box region, final int minY, final int maxY, final ColumnTest loadedColumn, final BlockVisitor visitor) {
        final int fromY = Math.max(minY, floor(region.minY()) - 1);
        final int toY = Math.min(maxY - 1, floor(region.maxY()) + 1);
        for (int x = floor(region.minX()) - 1; x <= floor(region.maxX()) + 1; x++) {
            for (int z = floor(region.minZ()) - 1; z <= floor(region.maxZ()) + 1; z++) {
                if (!loadedColumn.test(x, z)) {
                    continue;
                }
                for (int y = fromY; y <= toY; y++) {
                    visitor.accept(x, y, z);
                }
            }
        }
    }

    private static int floor(final float value) {
        return (int) Math.floor(value);
    }

    @FunctionalInterface
    public interface ColumnTest {
        boolean test(int x, int z);
    }

    @FunctionalInterface
    public interface BlockVisitor {
        void accept(int x, int y, int z);
    }

}
