package com.viaversion.viafabricplus.bedrock.appearance;

import java.util.List;

/**
 * The world a colliding particle moves through: the collision boxes of one block cell.
 */
final class BedrockParticleCollision {
    private BedrockParticleCollision() {
    }

    interface Terrain {
        List<Box> boxes(int x, int y, int z);
    }

    record Box(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
    }
}
