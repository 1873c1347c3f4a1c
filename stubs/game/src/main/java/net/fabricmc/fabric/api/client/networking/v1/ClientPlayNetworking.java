// Stand-in for the loader API's client play networking: receivers of the current connection, the channels it can send on, and sending.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.impl.networking.client.ClientPlayNetworkAddon;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPlayNetworking {

    private ClientPlayNetworking() {
    }

    /**
     * Registers the receiver on the connection being initialized, or else on the current one.
     * Returns false if the connection already has a receiver for this type.
     */
    public static <T extends CustomPacketPayload> boolean registerReceiver(final CustomPacketPayload.Type<T> type, final PlayPayloadHandler<T> handler) {
        final ClientPlayNetworkAddon addon = ClientPlayNetworkAddon.receiving();
        if (addon == null) {
            throw new IllegalStateException("Cannot register a receiver for " + type.id() + " without a connection");
        }
        return addon.registerReceiver(type, handler);
    }

    /**
     * True when the current connection's server takes this channel and its payload type is
     * registered for sending.
     */
    public static boolean canSend(final CustomPacketPayload.Type<?> type) {
        final ClientPlayNetworkAddon addon = ClientPlayNetworkAddon.current();
        return addon != null && addon.canSend(type.id());
    }

    public static void send(final CustomPacketPayload payload) {
        final ClientPlayNetworkAddon addon = ClientPlayNetworkAddon.current();
        if (addon == null) {
            throw new IllegalStateException("Cannot send " + payload.type().id() + " without a connection");
        }
        addon.sendPacket(payload);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        Minecraft client();

        LocalPlayer player();
    }
}
