// Stand-in for the game's record net.minecraft.world.entity.PositionMoveRotation.
package net.minecraft.world.entity;

import java.util.Set;
import net.minecraft.world.phys.Vec3;

public record PositionMoveRotation(Vec3 position, Vec3 deltaMovement, float yRot, float xRot) {
    public static PositionMoveRotation of(final Entity entity) {
        return new PositionMoveRotation(entity.position(), entity.getDeltaMovement(), entity.getYRot(), entity.getXRot());
    }

    /**
     * This stub ignores Relative.ROTATE_DELTA, unlike the game, which rotates the kept delta
     * movement by the change in rotation when that flag is set.
     */
    public static PositionMoveRotation calculateAbsolute(final PositionMoveRotation current, final PositionMoveRotation change, final Set<Relative> relatives) {
        final double x = relatives.contains(Relative.X) ? current.position.x : 0.0;
        final double y = relatives.contains(Relative.Y) ? current.position.y : 0.0;
        final double z = relatives.contains(Relative.Z) ? current.position.z : 0.0;
        final float yRot = relatives.contains(Relative.Y_ROT) ? current.yRot : 0.0F;
        final float xRot = relatives.contains(Relative.X_ROT) ? current.xRot : 0.0F;
        final double dx = relatives.contains(Relative.DELTA_X) ? current.deltaMovement.x : 0.0;
        final double dy = relatives.contains(Relative.DELTA_Y) ? current.deltaMovement.y : 0.0;
        final double dz = relatives.contains(Relative.DELTA_Z) ? current.deltaMovement.z : 0.0;
        return new PositionMoveRotation(change.position.add(x, y, z), change.deltaMovement.add(dx, dy, dz), yRot + change.yRot, xRot + change.xRot);
    }
}
