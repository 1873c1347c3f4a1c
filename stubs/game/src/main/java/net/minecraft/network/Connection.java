// Stand-in for the game's class net.minecraft.network.Connection: the channel, the packets sent and the host mod's per-connection values.
package net.minecraft.network;

import com.viaversion.viafabricplus.injection.access.core.IConnection;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;

public class Connection implements IConnection {
    private final List<Packet<?>> sent = new ArrayList<>();
    private Channel channel;
    private SocketAddress address;
    private PacketListener packetListener;
    private boolean connected = true;

    public static ChannelInitializer<Channel> channelInitializer(final Connection connection) {
        return new ChannelInitializer<>() {
            @Override
            protected void initChannel(final Channel channel) {
                connection.channel = channel;
                connection.address = channel.remoteAddress();
            }
        };
    }

    public void send(final Packet<?> packet) {
        this.sent.add(packet);
    }

    public List<Packet<?>> sentPackets() {
        return this.sent;
    }

    public Channel channel() {
        return this.channel;
    }

    public SocketAddress getRemoteAddress() {
        return this.address;
    }

    public boolean isConnected() {
        return this.connected && (this.channel == null || this.channel.isOpen());
    }

    public boolean isMemoryConnection() {
        return false;
    }

    public void disconnect(final net.minecraft.network.chat.Component reason) {
        this.connected = false;
        if (this.channel != null) this.channel.close();
    }

    public PacketListener getPacketListener() {
        return this.packetListener;
    }

    public void setListener(final PacketListener packetListener) {
        this.packetListener = packetListener;
    }
}
