// Stand-in for the game's client class Hud (plain).
package net.minecraft.client.gui;

import java.util.Comparator;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerScoreEntry;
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

    public void extractRenderState(final GuiGraphicsExtractor graphics, final DeltaTracker delta) {
        this.extractChat(graphics, delta);
        this.extractScoreboardSidebar(graphics, delta);
        this.extractOverlayMessage(graphics, delta);
        this.extractTitle(graphics, delta);
    }

    /**
     * Empty, like the other extract steps here, so the HUD records no chat, sidebar, overlay
     * message or title, all of which the game draws.
     */
    private void extractChat(final GuiGraphicsExtractor graphics, final DeltaTracker delta) {
    }

    private void extractScoreboardSidebar(final GuiGraphicsExtractor graphics, final DeltaTracker delta) {
    }

    private static final Comparator<PlayerScoreEntry> SCORE_DISPLAY_ORDER = Comparator.comparing(PlayerScoreEntry::value).reversed()
        .thenComparing(PlayerScoreEntry::owner, String.CASE_INSENSITIVE_ORDER);

    private void displayScoreboardSidebar(final GuiGraphicsExtractor graphics, final Objective objective) {
    }

    private void extractOverlayMessage(final GuiGraphicsExtractor graphics, final DeltaTracker delta) {
    }

    private void extractTitle(final GuiGraphicsExtractor graphics, final DeltaTracker delta) {
    }

    /**
     * Whether the contextual bar shows the locator bar next: while the connection has waypoints.
     */
    private boolean nextContextualInfoState() {
        final LocalPlayer player = Minecraft.getInstance().player;
        return player != null && player.connection.getWaypointManager().hasWaypoints();
    }
}
