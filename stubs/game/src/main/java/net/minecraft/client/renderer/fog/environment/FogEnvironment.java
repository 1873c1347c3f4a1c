// Stand-in for the game's client class FogEnvironment (plain).
package net.minecraft.client.renderer.fog.environment;

import net.minecraft.world.entity.LivingEntity;

public abstract class FogEnvironment {
    public float getModifiedDarkness(final LivingEntity entity, final float darkness, final float partialTicks) {
        return darkness;
    }
}
