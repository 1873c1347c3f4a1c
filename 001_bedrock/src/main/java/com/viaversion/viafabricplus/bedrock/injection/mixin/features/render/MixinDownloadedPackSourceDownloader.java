/*
 * Replaces the server resource pack download size cap with the value from
 * BedrockNativeResourceTransport.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.render.BedrockNativeResourceTransport;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/// Lets [BedrockNativeResourceTransport] replace the vanilla 250MB size cap of
/// server resource pack downloads.
@Mixin(targets = "net.minecraft.client.resources.server.DownloadedPackSource$4")
public abstract class MixinDownloadedPackSourceDownloader {

    /**
     * Matches the int constant 262,144,000 bytes inside download of the anonymous
     * DownloadedPackSource class.
     */
    @ModifyConstant(method = "download", constant = @Constant(intValue = 250 * 1024 * 1024))
    private int viaFabricPlusBedrock$nativePayloadCap(final int vanilla) {
        // The vanilla cap is passed in so the transport can return it unchanged when no other
        // limit applies.
        return BedrockNativeResourceTransport.maxPackSize(vanilla);
    }
}
