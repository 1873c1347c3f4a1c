package com.viaversion.viafabricplus.bedrock.injection.access;

import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.sounds.SoundSource;

/**
 * The sound engine's state that Bedrock sound playback needs: whether it is loaded, its channels
 * and the gain of a category.
 */
public interface IBedrockSoundEngine {
    boolean viaFabricPlusBedrock$isLoaded();

    ChannelAccess viaFabricPlusBedrock$channels();

    float viaFabricPlusBedrock$categoryGain(float volume, SoundSource category);
}
