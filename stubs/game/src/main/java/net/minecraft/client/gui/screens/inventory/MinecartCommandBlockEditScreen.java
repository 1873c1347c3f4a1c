// Stand-in for the game's client class MinecartCommandBlockEditScreen (plain).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.world.entity.vehicle.minecart.MinecartCommandBlock;

public class MinecartCommandBlockEditScreen extends AbstractCommandBlockEditScreen {
    private final MinecartCommandBlock minecart;

    public MinecartCommandBlockEditScreen(final MinecartCommandBlock minecart) {
        this.minecart = minecart;
    }

    @Override
    protected void init() {
        super.init();
    }

    /**
     * Sends nothing, unlike the game, which sends the command to the server.
     */
    @Override
    protected void populateAndSendPacket() {
    }
}
