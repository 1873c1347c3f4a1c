// Stand-in for the loader API's networking of one configuration connection: global receivers, the channels its server takes, and payloads in and out through the registered codecs.
package net.fabricmc.fabric.impl.networking.client;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ServerboundConfigurationChannelEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.impl.networking.ChannelList;
import net.fabricmc.fabric.impl.networking.PayloadTypeRegistryImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The game's side drives it: {@link #init()} when the configuration phase starts, {@link #receive}
 * for each custom payload that arrives and {@link #disconnect()} at the end.
 */
public final class ClientConfigurationNetworkAddon implements PacketSender {
    private static final Map<Identifier, ClientConfigurationNetworking.ConfigurationPayloadHandler<?>> GLOBAL_RECEIVERS = new ConcurrentHashMap<>();

    private final ClientConfigurationPacketListenerImpl listener;
    private final Minecraft client;
    private final BiConsumer<Identifier, byte[]> connection;

    public ClientConfigurationNetworkAddon(final ClientConfigurationPacketListenerImpl listener, final Minecraft client, final BiConsumer<Identifier, byte[]> connection) {
        this.listener = listener;
        this.client = client;
        this.connection = connection;
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(final CustomPacketPayload.Type<T> type, final ClientConfigurationNetworking.ConfigurationPayloadHandler<T> handler) {
        if (!PayloadTypeRegistryImpl.CLIENTBOUND_CONFIGURATION.contains(type.id())) {
            throw new IllegalArgumentException("Cannot register a receiver for " + type.id() + ": its payload type is not registered as clientbound configuration");
        }
        return GLOBAL_RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static Set<Identifier> globalReceivers() {
        return Set.copyOf(GLOBAL_RECEIVERS.keySet());
    }

    public void init() {
        ClientConfigurationConnectionEvents.INIT.invoker().onConfigurationInit(this.listener, this.client);
    }

    public void disconnect() {
        ClientConfigurationConnectionEvents.DISCONNECT.invoker().onConfigurationDisconnect(this.listener, this.client);
    }

    /**
     * A custom payload from the server. minecraft:register runs the REGISTER listeners with the
     * channels the server takes; any other payload is decoded with its
     * registered codec and given to the global receiver. Returns false when nothing here handles
     * the channel.
     */
    @SuppressWarnings("unchecked")
    public boolean receive(final Identifier id, final byte[] data) {
        if (id.equals(ChannelList.REGISTER)) {
            final List<Identifier> channels = ChannelList.read(data);
            ServerboundConfigurationChannelEvents.REGISTER.invoker().onChannelRegister(this.listener, this, this.client, channels);
            return true;
        }
        final ClientConfigurationNetworking.ConfigurationPayloadHandler<CustomPacketPayload> handler = (ClientConfigurationNetworking.ConfigurationPayloadHandler<CustomPacketPayload>) GLOBAL_RECEIVERS.get(id);
        if (handler == null) {
            return false;
        }
        final ByteBuf source = Unpooled.wrappedBuffer(data);
        final CustomPacketPayload payload = PayloadTypeRegistryImpl.CLIENTBOUND_CONFIGURATION.decode(id, new FriendlyByteBuf(source));
        if (source.isReadable()) {
            throw new IllegalStateException("Payload " + id + " left " + source.readableBytes() + " bytes unread");
        }
        handler.receive(payload, () -> this.client);
        return true;
    }

    @Override
    public void sendPacket(final CustomPacketPayload payload) {
        final ByteBuf target = Unpooled.buffer();
        PayloadTypeRegistryImpl.SERVERBOUND_CONFIGURATION.encode(new FriendlyByteBuf(target), payload);
        this.connection.accept(payload.type().id(), ByteBufUtil.getBytes(target));
    }
}
