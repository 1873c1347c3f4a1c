/*
 * Lets a resource pack push skip vanilla's prompt when the pack's URL is served by ViaBedrock's
 * resource pack server.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.protocol.common.ClientboundResourcePackPushPacket;
import net.draberia.viabedrock.ViaBedrock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/// Skips vanilla's server resource pack prompt for packs served by ViaBedrock's
/// resource pack server, since those were already confirmed elsewhere.
@Mixin(ClientCommonPacketListenerImpl.class)
public abstract class MixinClientCommonPacketListenerImplPackPrompt {

    /**
     * Rewrites the pack status local at the point it is stored, before the handler branches on it.
     */
    @ModifyVariable(method = "handleResourcePackPush", at = @At("STORE"))
    private ServerData.ServerPackStatus viaFabricPlusBedrock$skipSecondPrompt(ServerData.ServerPackStatus status,
                                                                               @Local(argsOnly = true) ClientboundResourcePackPushPacket packet) {
        // A null server means no served packs exist, so the status is left as it is.
        final var server = ViaBedrock.getResourcePackServer();
        // Only PROMPT is changed; any other status, or a URL the server does not serve, passes
        // through.
        if (status == ServerData.ServerPackStatus.PROMPT && server != null && server.getServedPack(packet.url()) != null) {
            // treat the pack as accepted without asking again
            Minecraft.getInstance().getDownloadedPackSource().allowServerPacks();
            // Server packs were allowed just above, so the ENABLED status matches the pack
            // source's state.
            return ServerData.ServerPackStatus.ENABLED;
        }
        return status;
    }
}
