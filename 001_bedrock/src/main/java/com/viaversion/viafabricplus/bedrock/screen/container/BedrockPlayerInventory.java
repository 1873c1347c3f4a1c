package com.viaversion.viafabricplus.bedrock.screen.container;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.draberia.viabedrock.api.model.PlayerInventoryScreenRequest;

/**
 * Opening the player inventory on a translator that offers native inventory screens: the screen
 * is asked for under a new opening number and held back until the translator reports it ready, so
 * the native screen and its contents appear together. A close from the translator ends the opening;
 * a screen still held then shows with the ordinary controls.
 */
public final class BedrockPlayerInventory {
    /** The player inventory menu always has id 0. */
    private static final int INVENTORY_MENU = 0;
    private static long opening;
    private static long ready;
    private static Screen held;

    private BedrockPlayerInventory() {
    }

    static void register() {
        PayloadTypeRegistry.clientboundPlay().register(PlayerInventoryScreenReadyPayload.TYPE, PlayerInventoryScreenReadyPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PlayerInventoryScreenClosePayload.TYPE, PlayerInventoryScreenClosePayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(PlayerInventoryScreenRequestPayload.TYPE, PlayerInventoryScreenRequestPayload.CODEC);
        ClientPlayConnectionEvents.INIT.register((listener, client) -> {
            ClientPlayNetworking.registerReceiver(PlayerInventoryScreenReadyPayload.TYPE, (payload, context) -> client.execute(() -> {
                if (payload.ready().opening() != opening || opening == 0L) return;
                ready = opening;
                // The held screen is shown now, unless the player opened something else meanwhile.
                final Screen screen = held;
                held = null;
                if (screen != null && client.gui.screen() == null) client.gui.setScreen(screen);
            }));
            ClientPlayNetworking.registerReceiver(PlayerInventoryScreenClosePayload.TYPE, (payload, context) -> client.execute(() -> {
                if (payload.close().opening() != opening) return;
                // A screen still held for the closed opening shows with the ordinary controls.
                final Screen screen = held;
                held = null;
                ready = screen == null ? 0L : opening;
                if (screen != null && client.gui.screen() == null) client.gui.setScreen(screen);
            }));
        });
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> {
            opening = 0L;
            ready = 0L;
            held = null;
        });
    }

    /** Once the player inventory's screen is showing, nothing is held any more. */
    static void installed(final Screen screen) {
        if (screen instanceof AbstractContainerScreen<?> inventory && inventory.getMenu().containerId == INVENTORY_MENU) held = null;
    }

    /**
     * Whether an inventory screen may show now. The first try asks the translator for a new opening
     * and holds the screen back; once that opening is ready the screen is admitted once. Other screens
     * and translators without the request channel are always admitted.
     */
    static boolean admit(final Screen screen) {
        if (!(screen instanceof AbstractContainerScreen<?> inventory) || inventory.getMenu().containerId != INVENTORY_MENU
            || screen instanceof BedrockNativeContainerScreen || !BedrockNativeContainers.enabled()
            || Minecraft.getInstance().getConnection() == null || !ClientPlayNetworking.canSend(PlayerInventoryScreenRequestPayload.TYPE)) {
            return true;
        }
        // A ready opening admits one screen; the next inventory opening asks again.
        if (ready != 0L && ready == opening && held == null) {
            ready = 0L;
            return true;
        }
        if (held == null) {
            opening++;
            ClientPlayNetworking.send(new PlayerInventoryScreenRequestPayload(new PlayerInventoryScreenRequest(true, opening)));
        }
        held = screen;
        return false;
    }
}
