// Stand-in for the game's client class PlayerTabOverlay (plain).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;
import org.jspecify.annotations.Nullable;

public class PlayerTabOverlay {
    /**
     * Empty here; the game draws the player list.
     */
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int width, final Scoreboard scoreboard, final @Nullable Objective objective) {
    }
}
