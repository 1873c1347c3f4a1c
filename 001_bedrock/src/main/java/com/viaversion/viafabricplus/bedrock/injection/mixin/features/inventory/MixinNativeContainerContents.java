package com.viaversion.viafabricplus.bedrock.injection.mixin.features.inventory;

import com.viaversion.viafabricplus.bedrock.screen.container.BedrockNativeContainers;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The contents of a menu have arrived: a native presentation held back for them is shown now.
 */
@Mixin(ClientPacketListener.class)
public abstract class MixinNativeContainerContents {

    /**
     * At the tail, so the menu already holds the new stacks; the handler only reaches it on the
     * client thread.
     */
    @Inject(method = "handleContainerContent", at = @At("TAIL"))
    private void releaseNativeContainer(final ClientboundContainerSetContentPacket packet, final CallbackInfo ci) {
        BedrockNativeContainers.contents((ClientPacketListener) (Object) this, packet.containerId());
    }
}
