// Stand-in for the game's client class CuboidRotation (plain).
package net.minecraft.client.resources.model.cuboid;

import net.minecraft.core.Direction;
import org.joml.Matrix4fc;
import org.joml.Vector3fc;

public record CuboidRotation(Vector3fc origin, RotationValue value, boolean rescale, Matrix4fc transform) {
    public record RotationValue(Direction.Axis axis, float angle) {
    }
}
