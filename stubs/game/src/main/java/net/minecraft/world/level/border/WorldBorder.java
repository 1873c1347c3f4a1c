// Stand-in for the game's class net.minecraft.world.level.border.WorldBorder: a square centred on a point.
package net.minecraft.world.level.border;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class WorldBorder {
    /**
     * The center stays at 0,0, because this stub has no setCenter, unlike the game's border.
     */
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7;

    public double getSize() {
        return this.size;
    }

    public void setSize(final double size) {
        // This only stores the size, while the game's setSize also notifies border listeners.
        this.size = size;
    }

    public double getMinX() {
        return this.centerX - this.size / 2.0;
    }

    public double getMaxX() {
        return this.centerX + this.size / 2.0;
    }

    public double getMinZ() {
        return this.centerZ - this.size / 2.0;
    }

    public double getMaxZ() {
        return this.centerZ + this.size / 2.0;
    }

    public boolean isInsideCloseToBorder(final Entity entity, final AABB box) {
        final double margin = Math.max(box.getXsize(), box.getZsize()) + 1.0;
        final double distance = Math.min(Math.min(entity.getX() - getMinX(), getMaxX() - entity.getX()),
                Math.min(entity.getZ() - getMinZ(), getMaxZ() - entity.getZ()));
        return distance < margin && distance > -margin && box.minX >= getMinX() && box.maxX <= getMaxX()
                && box.minZ >= getMinZ() && box.maxZ <= getMaxZ();
    }

    public VoxelShape getCollisionShape() {
        final double far = Double.POSITIVE_INFINITY;
        return Shapes.or(Shapes.box(-far, -far, -far, getMinX(), far, far), Shapes.box(getMaxX(), -far, -far, far, far, far),
                Shapes.box(getMinX(), -far, -far, getMaxX(), far, getMinZ()), Shapes.box(getMinX(), -far, getMaxZ(), getMaxX(), far, far));
    }
}
