package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

/**
 * The transforms that place a native Bedrock actor model in the world.
 */
public final class BedrockEntityRenderer {
    private BedrockEntityRenderer() {
    }

    /**
     * Turns the model to face the actor's yaw, scales it, and flips it into model-part space
     * (Y down, feet 24 model units below the origin) as the game's living renderers do.
     */
    public static void applyActorTransform(final PoseStack poses, final float yaw, final float scale) {
        poses.mulPose(Axis.YP.rotationDegrees(180.0F - yaw));
        poses.scale(scale, scale, scale);
        poses.scale(-1.0F, -1.0F, 1.0F);
        poses.translate(0.0F, -1.501F, 0.0F);
    }
}
