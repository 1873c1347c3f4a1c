/*
 * Changes the connect thread that ConnectScreen starts, so that a ServerAddress carrying a
 * NetherNet destination skips the unresolved-host check and is opened with
 * BedrockConnectionUtil.openNetherNet instead of Connection.connect. Both redirects read that
 * destination from the captured address through the IServerAddress accessor, which
 * MixinServerAddress adds to every ServerAddress. An address without one follows the game's
 * original path unchanged.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.core.network;

import com.viaversion.viafabricplus.bedrock.injection.access.IServerAddress;
import com.viaversion.viafabricplus.bedrock.protocoltranslator.network.BedrockConnectionUtil;

import io.netty.channel.ChannelFuture;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.Connection;
import net.minecraft.server.network.EventLoopGroupHolder;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * The anonymous thread class has no source name, so it is targeted by its binary name.
 */
@Mixin(targets = "net.minecraft.client.gui.screens.ConnectScreen$1")
public abstract class MixinConnectScreen_1 {

    /**
     * The startConnecting address as captured by the anonymous class, shadowed so its NetherNet
     * destination can be read.
     */
    @Shadow
    @Final
    ServerAddress val$address;

    /**
     * A NetherNet address is reached through its own destination, so the placeholder host it was
     * parsed from needs no resolving.
     */
    @Redirect(method = "run", at = @At(value = "INVOKE", target = "Ljava/net/InetSocketAddress;isUnresolved()Z"))
    private boolean resolveNetherNet(final InetSocketAddress address) {
        // Because of the short-circuit, isUnresolved is not called for a NetherNet address, and
        // run goes on as if the host had resolved.
        return this.viaFabricPlusBedrock$netherNetAddress() == null && address.isUnresolved();
    }

    /**
     * The connector dials a NetherNet address over a NetherNet channel instead of TCP.
     */
    @Redirect(method = "run", at = @At(value = "INVOKE", target = "Lnet/minecraft/network/Connection;connect(Ljava/net/InetSocketAddress;Lnet/minecraft/server/network/EventLoopGroupHolder;Lnet/minecraft/network/Connection;)Lio/netty/channel/ChannelFuture;"))
    private ChannelFuture dialNetherNet(final InetSocketAddress address, final EventLoopGroupHolder eventLoopGroupHolder, final Connection connection) {
        // Read once, so the null check and the call that opens the channel see the same
        // destination.
        final SocketAddress netherNet = this.viaFabricPlusBedrock$netherNetAddress();
        return netherNet == null
            ? Connection.connect(address, eventLoopGroupHolder, connection)
            : BedrockConnectionUtil.openNetherNet(netherNet, eventLoopGroupHolder, connection);
    }

    @Unique
    private SocketAddress viaFabricPlusBedrock$netherNetAddress() {
        // This cast holds for any ServerAddress because MixinServerAddress applies IServerAddress
        // to the class.
        return ((IServerAddress) this.val$address).viaFabricPlusBedrock$getNetherNetAddress();
    }

}
