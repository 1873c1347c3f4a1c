package com.viaversion.viafabricplus.bedrock.injection.mixin.core.network;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.injection.access.IServerAddress;
import com.viaversion.viafabricplus.bedrock.protocoltranslator.network.BedrockConnectionUtil;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(ConnectScreen.class)
public abstract class MixinConnectScreen {

    /**
     * A server entry typed without a port is connected on the Bedrock default port when it is
     * joined as a Bedrock server (see BedrockSettings.replaceDefaultPort). A NetherNet address
     * carries its own destination and stays as it is.
     */
    @ModifyVariable(method = "startConnecting", at = @At("HEAD"), argsOnly = true)
    private static ServerAddress replaceDefaultPort(final ServerAddress address, final Screen parent, final Minecraft minecraft, final ServerAddress original,
                                                    final ServerData server, final boolean quickPlay, final @Nullable TransferState transferState) {
        if (server == null || ((IServerAddress) address).viaFabricPlusBedrock$getNetherNetAddress() != null) {
            return address;
        }
        final String replaced = ViaFabricPlusBedrock.impl().settings().replaceDefaultPort(server.ip, BedrockConnectionUtil.connectionVersion(server));
        return replaced.equals(server.ip) ? address : ServerAddress.parseString(replaced);
    }

}
