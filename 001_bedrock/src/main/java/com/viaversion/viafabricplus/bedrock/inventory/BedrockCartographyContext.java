package com.viaversion.viafabricplus.bedrock.inventory;

import com.viaversion.viafabricplus.bedrock.screen.BedrockCartographyScreen;
import com.viaversion.viafabricplus.bedrock.screen.container.BedrockNativeContainerScreen;
import com.viaversion.viafabricplus.bedrock.screen.container.BedrockNativeContainers;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.CartographyTableMenu;
import net.draberia.viabedrock.api.model.CartographyState;

import org.jetbrains.annotations.Nullable;

/**
 * Holds one cartography state that arrived before its screen was open. A newer state replaces it.
 * The state of the cartography menu whose ordinary screen is shown opens that menu's Bedrock
 * cartography screen.
 */
public final class BedrockCartographyContext {
    private static CartographyState pending;

    private BedrockCartographyContext() {
    }

    public static void accept(final CartographyState state) {
        final var gui = Minecraft.getInstance().gui;
        final var current = gui.screen();
        // A native container screen is checked through its cartography view.
        final var screen = current instanceof BedrockNativeContainerScreen nativeScreen
            ? nativeScreen.cartography()
            : current;
        if (
            screen instanceof final BedrockCartographyScreen cartographyScreen
                && cartographyScreen.getMenu().containerId == state.windowId()
        ) {
            cartographyScreen.accept(state);
        } else {
            pending = state;
            if (current instanceof final AbstractContainerScreen<?> shown && shown.getMenu().containerId == state.windowId()) {
                opened(current);
            }
        }
    }

    /**
     * The ordinary screen of a cartography menu, open before its state came or opened after it,
     * gives way to the Bedrock one once the state of its menu is here.
     */
    public static void opened(final Screen screen) {
        if (screen instanceof final AbstractContainerScreen<?> ordinary && !(screen instanceof BedrockCartographyScreen)
            && ordinary.getMenu() instanceof final CartographyTableMenu menu) {
            final CartographyState taken = take(menu.containerId);
            if (taken != null) {
                // The swap keeps the menu open.
                BedrockNativeContainers.replace(new BedrockCartographyScreen(menu, Minecraft.getInstance().player.getInventory(), ordinary.getTitle(), taken));
            }
        }
    }

    /**
     * Always clears the pending state, even when its window id does not match, in which case null
     * is returned.
     */
    public static @Nullable CartographyState take(final int windowId) {
        final var state = pending;
        pending = null;
        return state != null && state.windowId() == windowId ? state : null;
    }

    public static void clear() {
        pending = null;
    }
}
