package com.viaversion.viafabricplus.bedrock.injection.mixin.core.integration;

import com.viaversion.viafabricplus.bedrock.injection.access.IServerAddress;
import com.viaversion.viafabricplus.bedrock.protocoltranslator.network.NetherNetHttpProbe;
import com.viaversion.viafabricplus.protocoltranslator.util.ProtocolVersionDetector;
import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

import java.net.InetSocketAddress;

import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.draberia.viabedrock.api.BedrockProtocolVersion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ProtocolVersionDetector.class, remap = false)
public abstract class MixinProtocolVersionDetector {

    /**
     * Bedrock wins over normal detection. An explicit NetherNet address or an accepting HTTP probe
     * returns BEDROCK_LATEST and cancels the rest. Otherwise the original detection runs. A host
     * that accepts the probe signals over HTTP, so its resolved address becomes the NetherNet
     * address the connector dials.
     */
    @Inject(method = "get", at = @At("HEAD"), cancellable = true)
    private static void detectBedrock(
            final ServerAddress serverAddress,
            final InetSocketAddress inetSocketAddress,
            final ProtocolVersion clientVersion,
            final CallbackInfoReturnable<ProtocolVersion> cir
    ) {
        final IServerAddress mixinServerAddress = (IServerAddress) serverAddress;
        // Short-circuit order: the probe is attempted only when the address carries no NetherNet
        // address.
        if (mixinServerAddress.viaFabricPlusBedrock$getNetherNetAddress() != null) {
            cir.setReturnValue(BedrockProtocolVersion.BEDROCK_LATEST);
        } else if (NetherNetHttpProbe.accepts(serverAddress.getHost(), serverAddress.getPort())) {
            mixinServerAddress.viaFabricPlusBedrock$setNetherNetAddress(inetSocketAddress);
            cir.setReturnValue(BedrockProtocolVersion.BEDROCK_LATEST);
        }
    }

}
