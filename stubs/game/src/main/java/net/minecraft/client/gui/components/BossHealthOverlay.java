// Stand-in for the game's client class BossHealthOverlay (plain).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.BossEvent;

public class BossHealthOverlay {
    private void drawBar(final GuiGraphicsExtractor graphics, final int x, final int y, final BossEvent event) {
    }
}
