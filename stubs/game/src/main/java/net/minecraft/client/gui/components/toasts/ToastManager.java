// Stand-in for the game's client class ToastManager (plain).
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public class ToastManager {
    public void extractRenderState(final GuiGraphicsExtractor graphics) {
    }
}
