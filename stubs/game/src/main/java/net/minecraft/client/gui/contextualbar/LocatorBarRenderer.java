// Stand-in for the game's client class LocatorBarRenderer (plain): the HUD's locator bar, drawn as a background and the waypoint icons.
package net.minecraft.client.gui.contextualbar;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public class LocatorBarRenderer {
    public void extractBackground(final GuiGraphicsExtractor graphics, final DeltaTracker delta) {
    }

    public void extractRenderState(final GuiGraphicsExtractor graphics, final DeltaTracker delta) {
    }
}
