/*
 * Starts Bedrock connections over NetherNet through the game's own connect screen. connect parses
 * a fixed placeholder host, attaches the real socket address to it, forces the latest Bedrock
 * version on a new server entry, and opens the connect screen. openNetherNet then builds the netty
 * channel for such an address, choosing the signaling by address type. connectionVersion picks the
 * protocol version for any server entry.
 */
package com.viaversion.viafabricplus.bedrock.protocoltranslator.network;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.injection.access.IServerAddress;
import com.viaversion.viafabricplus.bedrock.lan.BedrockLanAddress;
import com.viaversion.viafabricplus.bedrock.lan.BedrockLanSignaling;
import com.viaversion.viafabricplus.injection.access.core.IServerData;
import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFactory;
import io.netty.channel.ChannelFuture;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.Connection;
import net.minecraft.server.network.EventLoopGroupHolder;
import net.draberia.viabedrock.api.BedrockProtocolVersion;
import net.draberia.viabedrock.netty.nethernet.BedrockHttpSignaling;

import org.cloudburstmc.netty.channel.nethernet.NetherNetClientChannel;
import org.cloudburstmc.netty.channel.nethernet.signaling.NetherNetClientSignaling;

public final class BedrockConnectionUtil {

    public static ProtocolVersion connectionVersion(final ServerData data) {
        final IServerData entry = (IServerData) data;
        // A forced version wins unless the entry went through the direct connect screen; otherwise
        // the globally selected version is used.
        return entry.viaFabricPlus$forcedVersion() != null && !entry.viaFabricPlus$passedDirectConnectScreen()
            ? entry.viaFabricPlus$forcedVersion()
            : ViaFabricPlus.api().targetVersion();
    }

    public static void connectNetherNet(final InetSocketAddress address) {
        connect(address, netherNetName(address));
    }

    /** The connect screen's entry name: the host as given, resolved or not, and the port. */
    public static String netherNetName(final InetSocketAddress address) {
        return "Bedrock NetherNet " + address.getHostString() + ":" + address.getPort();
    }

    /**
     * A LAN world is listed under its world name.
     */
    public static void connectLan(final BedrockLanAddress address) {
        connect(address, address.world().name());
    }

    /**
     * Dials a NetherNet address in place of the game's TCP connect: the channel signals over HTTP,
     * or over the discovery socket for a LAN world, and carries the game's pipeline. Its signaling
     * closes with it.
     */
    public static ChannelFuture openNetherNet(final SocketAddress address, final EventLoopGroupHolder eventLoopGroupHolder, final Connection connection) {
        final NetherNetClientSignaling signaling = address instanceof BedrockLanAddress ? new BedrockLanSignaling() : new BedrockHttpSignaling();
        // Every channel this factory makes shares the one signaling instance created above.
        final ChannelFactory<NetherNetClientChannel> channel = () -> new NetherNetClientChannel(signaling);
        final ChannelFuture future = new Bootstrap().group(eventLoopGroupHolder.eventLoopGroup())
            .channelFactory(channel)
            .handler(Connection.channelInitializer(connection))
            .connect(address);
        future.channel().closeFuture().addListener(closed -> signaling.close());
        return future;
    }

    private static void connect(final SocketAddress address, final String name) {
        // The placeholder host only yields a ServerAddress object; the real NetherNet target rides
        // along through the accessor.
        final ServerAddress serverAddress = ServerAddress.parseString("nethernet.viafabricplus.localhost");
        ((IServerAddress) serverAddress).viaFabricPlusBedrock$setNetherNetAddress(address);
        final ServerData entry = new ServerData(name, serverAddress.getHost(), ServerData.Type.OTHER);
        ((IServerData) entry).viaFabricPlus$forceVersion(BedrockProtocolVersion.BEDROCK_LATEST);
        // The current screen becomes the connect screen's parent.
        ConnectScreen.startConnecting(Minecraft.getInstance().gui.screen(), Minecraft.getInstance(), serverAddress, entry, false, null);
    }
}
