package com.viaversion.viafabricplus.bedrock.injection.mixin.features.sound;

import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Gives the sound manager's engine to Bedrock sound playback.
 */
@Mixin(SoundManager.class)
public interface MixinBedrockSoundManager {

    @Accessor("soundEngine")
    SoundEngine viaFabricPlusBedrock$engine();
}
