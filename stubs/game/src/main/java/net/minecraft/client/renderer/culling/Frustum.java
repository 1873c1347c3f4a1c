// Stand-in for the game's client class Frustum (plain).
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;
import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

public class Frustum {
    private final Matrix4f matrix;
    private final FrustumIntersection intersection;

    public Frustum(final Matrix4f modelView, final Matrix4f projection) {
        this.matrix = new Matrix4f(projection).mul(modelView);
        this.intersection = new FrustumIntersection(this.matrix);
    }

    public boolean isVisible(final AABB box) {
        // Tests world coordinates directly; the game first subtracts the camera position.
        return this.intersection.testAab((float) box.minX, (float) box.minY, (float) box.minZ, (float) box.maxX, (float) box.maxY, (float) box.maxZ);
    }
}
