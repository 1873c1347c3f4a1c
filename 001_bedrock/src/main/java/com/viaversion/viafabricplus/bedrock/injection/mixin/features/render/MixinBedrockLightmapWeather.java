/*
 * Gives the Bedrock lightmap's accessor interface two weather readings from the client level.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockLightmapWeather;

import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Gives the Bedrock lightmap the weather of the client level.
 */
@Mixin(ClientLevel.class)
public abstract class MixinBedrockLightmapWeather implements IBedrockLightmapWeather {
    @Shadow
    public abstract int getSkyFlashTime();

    @Override
    public float viaFabricPlusBedrock$thunder() {
        // A partial tick of 1.0 reads the thunder level at the end of the current tick rather than
        // interpolating between ticks.
        return ((ClientLevel) (Object) this).getThunderLevel(1.0F);
    }

    @Override
    public int viaFabricPlusBedrock$skyFlash() {
        // Passed through unchanged from the level's own counter.
        return this.getSkyFlashTime();
    }
}
