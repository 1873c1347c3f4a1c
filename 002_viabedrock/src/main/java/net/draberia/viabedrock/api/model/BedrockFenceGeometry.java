package net.draberia.viabedrock.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The shapes of a Bedrock fence by the sides it connects to: a post 4/16 wide in the middle and an
 * arm to each connected side. It collides 1.5 high, while its outline and the camera use a single
 * box 1 high around the post and arms.
 */
public record BedrockFenceGeometry(boolean north, boolean east, boolean south, boolean west) {

    private static final float MIN = 0.375F;
    private static final float MAX = 0.625F;
    private static final float COLLISION_HEIGHT = 1.5F;

    /**
     * The post and one box per connected arm, in world coordinates of the fence at x, y, z.
     */
    public List<Box> collisionBoxes(final int x, final int y, final int z) {
        final List<Box> boxes = new ArrayList<>(5);
        boxes.add(new Box(x + MIN, y, z + MIN, x + MAX, y + COLLISION_HEIGHT, z + MAX));
        if (this.north) boxes.add(new Box(x + MIN, y, z, x + MAX, y + COLLISION_HEIGHT, z + MIN));
        if (this.south) boxes.add(new Box(x + MIN, y, z + MAX, x + MAX, y + COLLISION_HEIGHT, z + 1));
        if (this.west) boxes.add(new Box(x, y, z + MIN, x + MIN, y + COLLISION_HEIGHT, z + MAX));
        if (this.east) boxes.add(new Box(x + MAX, y, z + MIN, x + 1, y + COLLISION_HEIGHT, z + MAX));
        return boxes;
    }

    public Box outline(final int x, final int y, final int z) {
        return new Box(x + (this.west ? 0F : MIN), y, z + (this.north ? 0F : MIN), x + (this.east ? 1F : MAX), y + 1F, z + (this.south ? 1F : MAX));
    }

    public Box cameraCollision(final int x, final int y, final int z) {
        return this.outline(x, y, z);
    }

    public record Box(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
    }

}
