package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.math.Axis;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * The local player's walk cycle: the distance walked (query.walk_distance, 0.6 per block moved
 * horizontally) and the view bobbing that follows it.
 */
public final class BedrockWalkingAnimation {
    public final ViewBobbing viewBobbing = new ViewBobbing();
    private float distance;
    private float previousDistance;

    /**
     * Advances one tick by the horizontal movement of that tick; bobbing eases toward the speed
     * while on the ground and toward 0 in the air.
     */
    public void tick(final double moveX, final double moveZ, final boolean onGround) {
        final float moved = (float) Math.sqrt(moveX * moveX + moveZ * moveZ);
        this.previousDistance = this.distance;
        this.distance += moved * 0.6F;
        this.viewBobbing.tick(onGround ? Math.min(0.1F, moved) : 0.0F);
    }

    public float sample(final float partialTick) {
        return Mth.lerp(partialTick, this.previousDistance, this.distance);
    }

    public static final class ViewBobbing {
        private float bob;
        private float previousBob;

        private void tick(final float target) {
            this.previousBob = this.bob;
            this.bob += (target - this.bob) * 0.4F;
        }

        /**
         * The camera sway for a walked distance: a sideways and downward swing with a matching roll
         * and pitch, scaled by the bob strength.
         */
        public Matrix4f matrix(final float walk, final float partialTick) {
            final float phase = -walk * (float) Math.PI;
            final float strength = Mth.lerp(partialTick, this.previousBob, this.bob);
            return new Matrix4f()
                    .translate((float) Math.sin(phase) * strength * 0.5F, -Math.abs((float) Math.cos(phase) * strength), 0.0F)
                    .rotate(Axis.ZP.rotationDegrees((float) Math.sin(phase) * strength * 3.0F))
                    .rotate(Axis.XP.rotationDegrees(Math.abs((float) Math.cos(phase - 0.2F) * strength) * 5.0F));
        }
    }

    /**
     * Implemented by the local player.
     */
    public interface Provider {
        BedrockWalkingAnimation bedrockWalkingAnimation();
    }
}
