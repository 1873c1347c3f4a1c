package com.viaversion.viafabricplus.bedrock.injection.mixin.features.sound;

import com.mojang.blaze3d.audio.Channel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * The OpenAL source of a channel, and dropping its played stream buffers before a new stream is
 * attached.
 */
@Mixin(Channel.class)
public interface MixinBedrockChannel {

    @Accessor("source")
    int viaFabricPlusBedrock$source();

    @Invoker("removeProcessedBuffers")
    int viaFabricPlusBedrock$removeProcessedBuffers();
}
