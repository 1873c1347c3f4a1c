/*
 * Draws everything in one pass per frame, moving y down from below the top bar. It draws the
 * optional banner, then the name and creator, a players and ping row, the description and the
 * news. Each block adds its own gap. paragraph wraps text to the content width and stops before
 * the bottom edge. Nothing is drawn for a null status or count.
 */
package com.viaversion.viafabricplus.bedrock.screen;

import com.viaversion.viafabricplus.bedrock.servers.BedrockServerCatalog;
import com.viaversion.viafabricplus.bedrock.servers.BedrockServerStatus;
import com.viaversion.viafabricplus.bedrock.visual.BedrockImageCache;
import com.viaversion.viafabricplus.screen.base.VFPScreen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * One catalog server on a whole screen, for windows too narrow for the details panel beside the
 * server list: banner, name, creator, players, ping, description and news.
 */
public final class BedrockServerDetailsScreen extends VFPScreen {
    /**
     * Colour for the creator, ping, description and news body; names and headings use opaque
     * white.
     */
    private static final int SECONDARY = BedrockScreenLayout.MUTED;
    private final BedrockServerCatalog.Server server;
    /**
     * Null when there is no ping result; the ping and the ping player numbers are then left out.
     */
    private final BedrockServerStatus.@Nullable Status status;
    /**
     * The catalog's player count, or null when the catalog has none.
     */
    private final @Nullable Integer count;

    public BedrockServerDetailsScreen(final BedrockServerCatalog.Server server, final BedrockServerStatus.@Nullable Status status,
                                      final @Nullable Integer count) {
        super(Component.translatable("bedrock_servers.viafabricplus.details"), true);
        this.server = server;
        this.status = status;
        this.count = count;
    }

    @Override
    public void renderTitle(final GuiGraphicsExtractor graphics) {
        BedrockScreenLayout.title(graphics, this.font, this.width, this.title);
    }

    @Override
    public void extractRenderState(final @NonNull GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        // Content is at most 400 wide and otherwise keeps MARGIN on both sides of the screen.
        final int width = Math.min(400, this.width - BedrockScreenLayout.MARGIN * 2);
        final int left = (this.width - width) / 2;
        // Text lines are not drawn past this edge.
        final int bottom = this.height - BedrockScreenLayout.GAP;
        int y = BedrockScreenLayout.TOP_BAR + 4;
        if (!this.server.banner().isBlank()) {
            // A third of the width, clamped to 40..96: width 400 gives 133, so 96; width 90 gives
            // 30, so 40.
            final int bannerHeight = Math.min(96, Math.max(40, width / 3));
            BedrockImageCache.drawRemote(graphics, this.server.banner(), left, y, width, bannerHeight);
            y += bannerHeight + 8;
        }
        // Name and creator are cut to one line with an ellipsis so they cannot wrap into the rows
        // below.
        graphics.text(this.font, BedrockScreenLayout.ellipsize(this.font, Component.literal(this.server.name()), width), left, y, 0xFFFFFFFF);
        y += this.font.lineHeight + 3;
        graphics.text(this.font, BedrockScreenLayout.ellipsize(this.font, Component.literal(this.server.creator()), width), left, y, SECONDARY);
        y += this.font.lineHeight + 8;
        // The catalog count wins over the ping's player numbers, as in the server list.
        final Component players = this.count != null
            ? Component.translatable("bedrock_servers.viafabricplus.players_online", this.count)
            : this.status == null ? null
            : Component.translatable("bedrock_servers.viafabricplus.players", this.status.players(), this.status.maxPlayers());
        // The player count sits on the left; the ping is right-aligned on the same row.
        if (players != null) graphics.text(this.font, players, left, y, 0xFFFFFFFF);
        if (this.status != null) {
            final Component ping = Component.translatable("bedrock_servers.viafabricplus.ping", this.status.latencyMillis());
            // Right-aligned: x is left + width minus the text's width.
            graphics.text(this.font, ping, left + width - this.font.width(ping), y, SECONDARY);
        }
        // The row's height is added only if something was drawn on it.
        if (players != null || this.status != null) y += this.font.lineHeight + 8;
        y = paragraph(graphics, this.server.description(), left, y, width, bottom, SECONDARY);
        if (!this.server.newsTitle().isBlank() || !this.server.news().isBlank()) {
            // Six pixels separate the description from the news; the news title is white and the
            // body follows directly below it.
            y = paragraph(graphics, this.server.newsTitle(), left, y + 6, width, bottom, 0xFFFFFFFF);
            paragraph(graphics, this.server.news(), left, y, width, bottom, SECONDARY);
        }
    }

    /** Wrapped lines until the bottom; returns the y below the last one drawn. */
    private int paragraph(final GuiGraphicsExtractor graphics, final String text, final int left, int y, final int width,
                          final int bottom, final int color) {
        // font.split wraps the text to the content width.
        for (final FormattedCharSequence line : this.font.split(Component.literal(text), width)) {
            // Stops when the line would reach bottom, e.g. lineHeight 9, bottom 200 and y 191 give
            // 200 >= 200, so no line is drawn at 191.
            if (y + this.font.lineHeight >= bottom) break;
            graphics.text(this.font, line, left, y, color);
            // Two pixels of spacing between wrapped lines.
            y += this.font.lineHeight + 2;
        }
        return y;
    }
}
