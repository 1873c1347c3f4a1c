package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorAnimation;

/**
 * Player-specific Molang queries.
 */
final class BedrockPlayerQueries {
    private BedrockPlayerQueries() {
    }

    /**
     * query.head_x_rotation(index): a player has one head, so index 0 (or no index) answers the
     * pitch and every other index 0.
     */
    static BedrockActorAnimation.Query headPitch(final float xRot) {
        return arguments -> arguments.isEmpty() || arguments.getFirst() instanceof Number index && index.intValue() == 0 ? xRot : 0.0F;
    }
}
