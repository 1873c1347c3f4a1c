// Stand-in for the loader API's client configuration networking: receivers for every configuration connection.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.impl.networking.client.ClientConfigurationNetworkAddon;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientConfigurationNetworking {

    private ClientConfigurationNetworking() {
    }

    /**
     * Returns false if a global receiver for this type already exists.
     */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(final CustomPacketPayload.Type<T> type, final ConfigurationPayloadHandler<T> handler) {
        return ClientConfigurationNetworkAddon.registerGlobalReceiver(type, handler);
    }

    @FunctionalInterface
    public interface ConfigurationPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        Minecraft client();
    }
}
