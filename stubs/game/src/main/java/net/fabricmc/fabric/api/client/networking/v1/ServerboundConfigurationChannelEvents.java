// Stand-in for the loader API's event for the channels that the server takes during configuration.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.List;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;
import net.minecraft.resources.Identifier;

public final class ServerboundConfigurationChannelEvents {
    public static final Event<Register> REGISTER = new Event<>(listeners -> (handler, sender, client, channels) -> {
        for (final Register listener : listeners) {
            listener.onChannelRegister(handler, sender, client, channels);
        }
    });

    private ServerboundConfigurationChannelEvents() {
    }

    @FunctionalInterface
    public interface Register {
        void onChannelRegister(ClientConfigurationPacketListenerImpl handler, PacketSender sender, Minecraft client, List<Identifier> channels);
    }
}
