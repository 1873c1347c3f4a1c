// Stand-in for the game's client class BlindnessFogEnvironment (plain).
package net.minecraft.client.renderer.fog.environment;

import net.minecraft.world.entity.LivingEntity;

public class BlindnessFogEnvironment extends FogEnvironment {
    @Override
    public float getModifiedDarkness(final LivingEntity entity, final float darkness, final float partialTicks) {
        return darkness;
    }
}
