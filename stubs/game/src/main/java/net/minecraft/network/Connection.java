// Stand-in for the game's class net.minecraft.network.Connection: the channel, the packets sent and the host mod's per-connection values.
package net.minecraft.network;

import com.viaversion.viafabricplus.injection.access.core.IConnection;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;
import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;
import io.netty.handler.timeout.ReadTimeoutHandler;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.EventLoopGroupHolder;

public class Connection extends SimpleChannelInboundHandler<Packet<?>> implements IConnection {
    private final List<Packet<?>> sent = new ArrayList<>();
    private Channel channel;
    private PacketListener packetListener;
    private boolean connected = true;
    private ProtocolVersion targetVersion;
    private UserConnection userConnection;

    public static ChannelInitializer<Channel> channelInitializer(final Connection connection) {
        return new ChannelInitializer<>() {
            @Override
            protected void initChannel(final Channel channel) {
                connection.channel = channel;
                channel.pipeline().addLast("timeout", new ReadTimeoutHandler(30));
                // The game frames packets with its own var-int codecs of at most three length
                // bytes and adds packet encoder and decoder handlers; this stub adds neither.
                channel.pipeline().addLast("splitter", new ProtobufVarint32FrameDecoder());
                channel.pipeline().addLast("prepender", new ProtobufVarint32LengthFieldPrepender());
                channel.pipeline().addLast("packet_handler", connection);
            }
        };
    }

    /**
     * A TCP connection to the address with the game's pipeline on it.
     */
    public static ChannelFuture connect(final InetSocketAddress address, final EventLoopGroupHolder eventLoopGroupHolder, final Connection connection) {
        return new Bootstrap().group(eventLoopGroupHolder.eventLoopGroup()).channel(NioSocketChannel.class)
            .handler(channelInitializer(connection)).connect(address.getAddress(), address.getPort());
    }

    @Override
    public void channelActive(final ChannelHandlerContext context) throws Exception {
        super.channelActive(context);
        this.channel = context.channel();
    }

    @Override
    public void channelInactive(final ChannelHandlerContext context) {
        this.connected = false;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void channelRead0(final ChannelHandlerContext context, final Packet<?> packet) {
        if (this.packetListener != null && this.packetListener.isAcceptingMessages()) ((Packet<PacketListener>) packet).handle(this.packetListener);
    }

    /**
     * A packet sent with no open channel is only recorded here, where the game queues it.
     */
    public void send(final Packet<?> packet) {
        this.sent.add(packet);
        if (this.channel != null && this.channel.isOpen()) this.channel.writeAndFlush(packet);
    }

    public Channel channel() {
        return this.channel;
    }

    public boolean isConnected() {
        // This gives true when no channel exists yet; the game's check needs a channel that exists
        // and is open.
        return this.connected && (this.channel == null || this.channel.isOpen());
    }

    /**
     * The reason is ignored here; the game keeps it.
     */
    public void disconnect(final net.minecraft.network.chat.Component reason) {
        this.connected = false;
        if (this.channel != null) this.channel.close();
    }

    public ProtocolVersion viaFabricPlus$getTargetVersion() {
        return this.targetVersion;
    }

    public UserConnection viaFabricPlus$getUserConnection() {
        return this.userConnection;
    }
}
