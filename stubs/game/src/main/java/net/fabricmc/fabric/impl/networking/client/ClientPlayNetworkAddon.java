// Stand-in for the loader API's networking of one play connection: its receivers, the channels its server takes, and payloads in and out through the registered codecs.
package net.fabricmc.fabric.impl.networking.client;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.impl.networking.ChannelList;
import net.fabricmc.fabric.impl.networking.PayloadTypeRegistryImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The game's side drives it: {@link #init()} when the play phase starts, {@link #join()} once the
 * client has joined, {@link #receive} for each custom payload that arrives and {@link #disconnect()}
 * at the end. Outgoing payloads go to the connection as their channel id and encoded bytes.
 */
public final class ClientPlayNetworkAddon implements PacketSender {
    private static volatile ClientPlayNetworkAddon initializing;
    private static volatile ClientPlayNetworkAddon current;

    private final ClientPacketListener listener;
    private final Minecraft client;
    private final BiConsumer<Identifier, byte[]> connection;
    private final Map<Identifier, ClientPlayNetworking.PlayPayloadHandler<?>> receivers = new ConcurrentHashMap<>();
    private final Set<Identifier> serverChannels = ConcurrentHashMap.newKeySet();
    private final Context context = new Context();

    public ClientPlayNetworkAddon(final ClientPacketListener listener, final Minecraft client, final BiConsumer<Identifier, byte[]> connection) {
        this.listener = listener;
        this.client = client;
        this.connection = connection;
    }

    /**
     * The connection whose INIT listeners run, or else the current one.
     */
    public static ClientPlayNetworkAddon receiving() {
        final ClientPlayNetworkAddon addon = initializing;
        return addon != null ? addon : current;
    }

    public static ClientPlayNetworkAddon current() {
        return current;
    }

    public void init() {
        current = this;
        initializing = this;
        try {
            ClientPlayConnectionEvents.INIT.invoker().onPlayInit(this.listener, this.client);
        } finally {
            initializing = null;
        }
    }

    /**
     * Tells the server the channels this connection receives, then runs the JOIN listeners.
     */
    public void join() {
        if (!this.receivers.isEmpty()) {
            this.connection.accept(ChannelList.REGISTER, ChannelList.write(this.receivers.keySet()));
        }
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(this.listener, this, this.client);
    }

    public void disconnect() {
        try {
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(this.listener, this.client);
        } finally {
            if (current == this) {
                current = null;
            }
        }
    }

    public <T extends CustomPacketPayload> boolean registerReceiver(final CustomPacketPayload.Type<T> type, final ClientPlayNetworking.PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistryImpl.CLIENTBOUND_PLAY.contains(type.id())) {
            throw new IllegalArgumentException("Cannot register a receiver for " + type.id() + ": its payload type is not registered as clientbound play");
        }
        return this.receivers.putIfAbsent(type.id(), handler) == null;
    }

    public boolean canSend(final Identifier id) {
        return this.serverChannels.contains(id) && PayloadTypeRegistryImpl.SERVERBOUND_PLAY.contains(id);
    }

    /**
     * A custom payload from the server. minecraft:register and minecraft:unregister change the
     * channels the server takes; any other payload is decoded with its registered codec and given
     * to this connection's receiver. Returns false when nothing here handles the channel.
     */
    @SuppressWarnings("unchecked")
    public boolean receive(final Identifier id, final byte[] data) {
        if (id.equals(ChannelList.REGISTER)) {
            this.serverChannels.addAll(ChannelList.read(data));
            return true;
        }
        if (id.equals(ChannelList.UNREGISTER)) {
            ChannelList.read(data).forEach(this.serverChannels::remove);
            return true;
        }
        final ClientPlayNetworking.PlayPayloadHandler<CustomPacketPayload> handler = (ClientPlayNetworking.PlayPayloadHandler<CustomPacketPayload>) this.receivers.get(id);
        if (handler == null) {
            return false;
        }
        final ByteBuf source = Unpooled.wrappedBuffer(data);
        final CustomPacketPayload payload = PayloadTypeRegistryImpl.CLIENTBOUND_PLAY.decode(id, this.buffer(source));
        if (source.isReadable()) {
            throw new IllegalStateException("Payload " + id + " left " + source.readableBytes() + " bytes unread");
        }
        handler.receive(payload, this.context);
        return true;
    }

    @Override
    public void sendPacket(final CustomPacketPayload payload) {
        final ByteBuf target = Unpooled.buffer();
        PayloadTypeRegistryImpl.SERVERBOUND_PLAY.encode(this.buffer(target), payload);
        this.connection.accept(payload.type().id(), ByteBufUtil.getBytes(target));
    }

    private RegistryFriendlyByteBuf buffer(final ByteBuf source) {
        return new RegistryFriendlyByteBuf(source, this.listener.registryAccess());
    }

    private final class Context implements ClientPlayNetworking.Context {
        @Override
        public Minecraft client() {
            return ClientPlayNetworkAddon.this.client;
        }

        @Override
        public LocalPlayer player() {
            return ClientPlayNetworkAddon.this.client.player;
        }
    }
}
