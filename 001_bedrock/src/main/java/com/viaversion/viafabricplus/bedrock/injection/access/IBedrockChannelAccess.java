package com.viaversion.viafabricplus.bedrock.injection.access;

import net.minecraft.client.sounds.ChannelAccess;

/**
 * Releases one channel handle and runs a task once its channel is given back.
 */
public interface IBedrockChannelAccess {
    void viaFabricPlusBedrock$release(ChannelAccess.ChannelHandle handle, Runnable released);
}
