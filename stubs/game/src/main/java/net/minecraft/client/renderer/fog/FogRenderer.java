// Stand-in for the game's client class FogRenderer (plain).
package net.minecraft.client.renderer.fog;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.fog.environment.BlindnessFogEnvironment;
import net.minecraft.client.renderer.fog.environment.FogEnvironment;
import net.minecraft.world.entity.LivingEntity;
import org.joml.Vector4f;

public class FogRenderer {
    /**
     * Only the blindness environment is listed here; the game's list also holds water, lava,
     * powder snow and other fog environments.
     */
    private final List<FogEnvironment> environments = new ArrayList<>(List.of(new BlindnessFogEnvironment()));

    public Vector4f setupFog(final Camera camera, final int renderDistance, final DeltaTracker deltaTracker, final float darkenWorldAmount, final ClientLevel level) {
        final Vector4f color = new Vector4f();
        this.computeFogColor(camera, deltaTracker.getGameTimeDeltaPartialTick(false), level, renderDistance, darkenWorldAmount, color);
        final FogData fog = new FogData();
        fog.renderDistanceEnd = fog.environmentalEnd = fog.skyEnd = fog.cloudEnd = renderDistance * 16;
        this.updateBuffer(color, fog.environmentalStart, fog.environmentalEnd, fog.renderDistanceStart, fog.renderDistanceEnd, fog.skyEnd, fog.cloudEnd);
        return color;
    }

    /**
     * Does nothing here, while the game's method writes these values into a GPU buffer for the
     * shaders.
     */
    private void updateBuffer(final Vector4f color, final float environmentalStart, final float environmentalEnd, final float renderDistanceStart,
                              final float renderDistanceEnd, final float skyEnd, final float cloudEnd) {
    }

    private void computeFogColor(final Camera camera, final float partialTicks, final ClientLevel level, final int viewDistance, final float darkenWorldAmount, final Vector4f result) {
        if (camera.entity() instanceof LivingEntity living) {
            float darkness = 0.0F;
            for (final FogEnvironment environment : this.environments) darkness = environment.getModifiedDarkness(living, darkness, partialTicks);
            final float nightVision = GameRenderer.nightVisionScale(living, partialTicks);
            final float brightest = Math.max(result.x, Math.max(result.y, result.z));
            if (nightVision > 0.0F && brightest > 0.0F) result.mul(1.0F / Math.max(brightest, Math.max(result.x, result.z)), 1.0F, 1.0F, 1.0F);
            result.mul(1.0F - darkness, 1.0F - darkness, 1.0F - darkness, 1.0F);
        }
    }
}
