package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.math.Axis;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Places the native first-person body relative to the camera.
 */
final class BedrockFirstPersonActor {
    private BedrockFirstPersonActor() {
    }

    /**
     * The feet sit eye blocks below the camera; global turns the body (in blocks); the model is
     * scaled by the player scale (unit is that scale per model unit) and the actor scale and
     * flipped into model-part space. A mirrored body is flipped on X.
     */
    static Matrix4f root(final float eye, final float unit, final Vector3f scale, final boolean mirrored, final Matrix4f global) {
        final float size = unit * 16.0F;
        return new Matrix4f()
                .translate(0.0F, -eye, 0.0F)
                .mul(global)
                .scale(size * scale.x * (mirrored ? -1.0F : 1.0F), size * scale.y, size * scale.z)
                .scale(-1.0F, -1.0F, 1.0F)
                .translate(0.0F, -1.501F, 0.0F);
    }

    /**
     * The whole-body turns of the game's living renderers: falling over sideways during the first
     * 20 ticks of death, and standing on its head for the names Dinnerbone and Grumm.
     */
    static Matrix4f global(final int deathTime, final float partialTick, final String name, final float height) {
        final Matrix4f matrix = new Matrix4f();
        if (deathTime > 0) {
            final float fall = Math.min(1.0F, (float) Math.sqrt(Math.max(0.0F, (deathTime + partialTick - 1.0F) / 20.0F * 1.6F)));
            matrix.rotate(Axis.ZP.rotationDegrees(fall * 90.0F));
        }
        if ("Dinnerbone".equals(name) || "Grumm".equals(name)) {
            matrix.translate(0.0F, height + 0.1F, 0.0F).rotate(Axis.ZP.rotationDegrees(180.0F));
        }
        return matrix;
    }
}
