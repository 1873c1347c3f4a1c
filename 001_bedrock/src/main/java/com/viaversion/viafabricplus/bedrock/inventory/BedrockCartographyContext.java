package com.viaversion.viafabricplus.bedrock.inventory;

import com.viaversion.viafabricplus.bedrock.screen.BedrockCartographyScreen;
import com.viaversion.viafabricplus.bedrock.screen.container.BedrockNativeContainerScreen;

import net.minecraft.client.Minecraft;
import net.draberia.viabedrock.api.model.CartographyState;

import org.jetbrains.annotations.Nullable;

/**
 * Holds one cartography state that arrived before its screen was open. A newer state replaces it.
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
