// Stand-in for the game's client class ClientConfigurationPacketListenerImpl (plain).
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import org.jspecify.annotations.Nullable;

/**
 * Handles no configuration packets, unlike the game.
 */
public class ClientConfigurationPacketListenerImpl extends ClientCommonPacketListenerImpl {

    public ClientConfigurationPacketListenerImpl(final Minecraft minecraft, final Connection connection, final @Nullable ServerData serverData) {
        super(minecraft, connection, serverData);
    }
}
