package com.viaversion.viafabricplus.bedrock.injection.mixin.features.sound;

import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockChannelAccess;

import net.minecraft.client.sounds.ChannelAccess;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Releases a single channel handle, then runs the task that frees what the channel used.
 */
@Mixin(ChannelAccess.class)
public abstract class MixinBedrockChannelAccess implements IBedrockChannelAccess {

    @Override
    public void viaFabricPlusBedrock$release(final ChannelAccess.ChannelHandle handle, final Runnable released) {
        handle.release();
        released.run();
    }
}
