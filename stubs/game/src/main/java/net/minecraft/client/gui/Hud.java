// Stand-in for the game's client class Hud (plain).
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

public class Hud {
    private @Nullable Component title;
    private @Nullable Component subtitle;
    private @Nullable Component overlayMessage;
    private boolean animateOverlayMessageColor;

    public void clearTitles() {
        this.title = null;
        this.subtitle = null;
    }

    public void setOverlayMessage(final Component message, final boolean animateColor) {
        this.overlayMessage = message;
        this.animateOverlayMessageColor = animateColor;
    }
}
