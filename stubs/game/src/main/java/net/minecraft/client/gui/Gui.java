// Stand-in for the game's client class Gui (plain).
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import org.jspecify.annotations.Nullable;

public class Gui {
    public final Hud hud = new Hud();
    private final Minecraft minecraft;
    private @Nullable Screen screen;
    private @Nullable Overlay overlay;

    public Gui(final Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public @Nullable Screen screen() {
        return this.screen;
    }

    public @Nullable Overlay overlay() {
        return this.overlay;
    }

    public void setOverlay(final @Nullable Overlay overlay) {
        this.overlay = overlay;
    }

    public void setScreen(final @Nullable Screen screen) {
        if (this.screen != null && this.screen != screen) this.screen.removed();
        this.screen = screen;
        if (screen != null) screen.init(this.minecraft, this.minecraft.getWindow().getGuiScaledWidth(), this.minecraft.getWindow().getGuiScaledHeight());
    }
}
