package com.viaversion.viafabricplus.bedrock.render;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A bone's own transform in model units (16 per block), in the order ModelPart uses: translate,
 * rotate Z then Y then X, scale.
 */
final class BedrockBoneTransform {
    private BedrockBoneTransform() {
    }

    /**
     * Multiplies the part's transform onto the parent's matrix and returns that same matrix. A bone
     * whose rotation is relative to the entity keeps only the parent's position and drops its
     * rotation and scale.
     */
    static Matrix4f compose(final Matrix4f matrix, final ModelPart part, final boolean entityRelative) {
        matrix.translate(part.x, part.y, part.z);
        if (entityRelative) {
            final Vector3f origin = matrix.getTranslation(new Vector3f());
            matrix.translation(origin);
        }
        return matrix.rotateZYX(part.zRot, part.yRot, part.xRot).scale(part.xScale, part.yScale, part.zScale);
    }
}
