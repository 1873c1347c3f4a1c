/*
 * Draws the sidebar objective as a Bedrock-style card when rendering metadata is active and the
 * objective's display name maps to a scoreboard image; otherwise it draws nothing and returns
 * false. render collects up to 15 visible rows, measures the card width, and gets positions from
 * layout. It then paints either two translucent fills or a nine-slice background from slices, the
 * header image placed by imageBounds, and the rows with right-aligned scores. layout, imageBounds
 * and slices are pure arithmetic over their arguments.
 */
package com.viaversion.viafabricplus.bedrock.render.hud;

import com.viaversion.viafabricplus.bedrock.render.light.BedrockRenderingMetadata;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;
import net.minecraft.network.chat.numbers.StyledFormat;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerScoreEntry;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

public final class BedrockScoreboardRenderer {

    // Background opacities used when the image has no background of its own
    public static final float BODY_OPACITY = 0.48F;

    /**
     * The header band uses this opacity; the rows below it use BODY_OPACITY.
     */
    public static final float TITLE_OPACITY = 0.792F;

    private BedrockScoreboardRenderer() {
    }

    public static boolean render(
            final Minecraft minecraft,
            final GuiGraphicsExtractor graphics,
            final Font font,
            final Objective objective,
            final Comparator<PlayerScoreEntry> order
    ) {
        if (!BedrockRenderingMetadata.active()) {
            return false;
        }

        final BedrockScoreboardImages.Image image = BedrockScoreboardImages.image(objective.getDisplayName());
        if (image == null) {
            return false;
        }

        final Scoreboard scoreboard = objective.getScoreboard();
        final NumberFormat format = objective.numberFormatOrDefault(StyledFormat.SIDEBAR_DEFAULT);
        // Hidden entries are dropped before sorting, and only the first 15 in the given order are
        // kept. Names get their team formatting, and scores use the objective's number format or
        // the sidebar default.
        final List<Entry> entries = scoreboard.listPlayerScores(objective).stream()
            .filter(scoreEntry -> !scoreEntry.isHidden())
            .sorted(order)
            .limit(15)
            .map(scoreEntry -> new Entry(
                PlayerTeam.formatNameForTeam(scoreboard.getPlayersTeam(scoreEntry.owner()), scoreEntry.ownerName()),
                scoreEntry.formatValue(format)
            )).toList();

        // Card width: wide enough for the image and for every name with its score
        int width = image.width() + Math.abs(image.offsetX()) * 2;
        final int separator = font.width(": ");
        for (final Entry entry : entries) {
            final int scoreWidth = font.width(entry.score);
            // A blank score adds no separator. For example, an image 100 wide with offsetX -5
            // starts the width at 110; a name of 80 with separator 6 and score 12 needs 98, so 110
            // wins.
            width = Math.max(width, font.width(entry.name) + (scoreWidth == 0 ? 0 : separator + scoreWidth));
        }
        if (image.background() != null) {
            // Row names start rowOffsetX from the left, so that shift is added to keep the widest
            // row inside the card.
            width += Math.abs(image.background().rowOffsetX());
        }

        final Layout layout = layout(graphics.guiWidth(), graphics.guiHeight(), width, entries.size(), image);

        if (image.background() == null) {
            // The header fill runs from one pixel above headerTop to one pixel above the first
            // row, and the body fill from there to bottom; both start two pixels left of the card.
            graphics.fill(layout.left - 2, layout.headerTop - 1, layout.right, layout.rowTop - 1, minecraft.options.getBackgroundColor(TITLE_OPACITY));
            graphics.fill(layout.left - 2, layout.rowTop - 1, layout.right, layout.bottom, minecraft.options.getBackgroundColor(BODY_OPACITY));
        } else {
            // Nine-slice background tinted with its own alpha
            final BedrockScoreboardImages.Background background = image.background();
            // Alpha goes into the top byte with white RGB, so alpha 0.5 rounds to 128 and gives
            // 0x80FFFFFF, leaving the texture's colours untouched.
            final int color = Math.round(background.alpha() * 255.0F) << 24 | 0xFFFFFF;
            for (final Quad quad : slices(layout, background)) {
                // Each quad stretches its source rectangle over its destination, treating the
                // background's base size as the whole texture.
                graphics.blit(
                    RenderPipelines.GUI_TEXTURED,
                    background.texture(),
                    quad.left, quad.top, quad.u, quad.v,
                    quad.right - quad.left, quad.bottom - quad.top,
                    quad.sourceWidth, quad.sourceHeight,
                    background.baseWidth(), background.baseHeight(),
                    color
                );
            }
        }

        final ImageBounds imageBounds = imageBounds(layout, image);
        // The fractional bounds are rounded to whole GUI pixels, and the full texture is mapped
        // onto them.
        graphics.blit(
            image.texture(),
            Math.round(imageBounds.left),
            Math.round(imageBounds.top),
            Math.round(imageBounds.right),
            Math.round(imageBounds.bottom),
            0.0F, 1.0F, 0.0F, 1.0F
        );

        for (int i = 0; i < entries.size(); i++) {
            final Entry entry = entries.get(i);
            // Names start at rowX, while scores end at the card's right edge whatever rowOffsetX
            // is.
            final int y = layout.rowTop + i * image.rowHeight();
            graphics.text(font, entry.name, layout.rowX, y, 0xFFFFFFFF, false);
            graphics.text(font, entry.score, layout.right - font.width(entry.score), y, 0xFFFFFFFF, false);
        }

        return true;
    }

    // Places the card vertically centered at the right edge of the screen
    static Layout layout(
            final int guiWidth,
            final int guiHeight,
            final int width,
            final int rows,
            final BedrockScoreboardImages.Image image
    ) {
        // Header height covers the image including its vertical offset, at least one text line
        final int headerHeight = Math.max(9, image.height() + image.offsetY()) - Math.min(0, image.offsetY());
        final BedrockScoreboardImages.Background background = image.background();
        final int paddingX = background == null ? 0 : background.paddingX();
        final int paddingY = background == null ? 0 : background.paddingY();
        // Integer halving centres the header, rows and padding; guiHeight 240, header 20, three
        // rows of 9 and paddingY 6 give 187 / 2 = 93, and headerTop is then 96.
        final int backgroundTop = (guiHeight - headerHeight - rows * image.rowHeight() - paddingY) / 2;
        final int headerTop = backgroundTop + paddingY / 2;
        final int rowTop = headerTop + headerHeight + (background == null ? 0 : background.rowOffsetY());
        final int bottom = rowTop + rows * image.rowHeight();
        // A negative offsetY lowers the origin by the same amount, so imageY never lands above
        // headerTop; with offsetY -4 the image top equals headerTop.
        final int origin = headerTop - Math.min(0, image.offsetY());
        // The card ends three pixels before the screen edge. An odd padding puts its extra pixel
        // on the right or bottom, so paddingX 5 gives two pixels left and three right.
        final int left = guiWidth - width - 3;
        // The background extends by its padding, split around the card
        return new Layout(
            left,
            guiWidth - 1,
            headerTop,
            rowTop,
            bottom,
            left + (width - image.width()) / 2 + image.offsetX(),
            origin + image.offsetY(),
            left + (background == null ? 0 : background.rowOffsetX()),
            left - paddingX / 2,
            backgroundTop,
            left + width + paddingX - paddingX / 2,
            bottom + paddingY - paddingY / 2
        );
    }

    record ImageBounds(float left, float top, float right, float bottom) {
    }

    // A keep-ratio image is fitted into the image area and centered in it; otherwise it is stretched over the whole area
    static ImageBounds imageBounds(final Layout layout, final BedrockScoreboardImages.Image image) {
        // Example: a 100 by 20 area with a 64 by 32 source gives scale min(1.5625, 0.625) = 0.625,
        // drawn 40 by 20 at x + 30; without keepRatio it fills 100 by 20.
        final float scale = Math.min((float) image.width() / image.sourceWidth(), (float) image.height() / image.sourceHeight());
        final float width = image.keepRatio() ? image.sourceWidth() * scale : image.width();
        final float height = image.keepRatio() ? image.sourceHeight() * scale : image.height();
        final float x = layout.imageX + (image.width() - width) / 2.0F;
        final float y = layout.imageY + (image.height() - height) / 2.0F;

        return new ImageBounds(x, y, x + width, y + height);
    }

    record Layout(
            int left,
            int right,
            int headerTop,
            int rowTop,
            int bottom,
            int imageX,
            int imageY,
            int rowX,
            int backgroundLeft,
            int backgroundTop,
            int backgroundRight,
            int backgroundBottom
    ) {
    }


    // One draw of the nine-slice: destination rect + source rect in the image's top-left pixel space
    record Quad(int left, int top, int right, int bottom, int u, int v, int sourceWidth, int sourceHeight) {
    }

    // Nine-slice: corners take `slice` source pixels, their size on screen clamped to half the background; empty
    // parts are skipped
    static List<Quad> slices(final Layout layout, final BedrockScoreboardImages.Background background) {
        // When the background is narrower than two slices, the borders shrink to half of it, so
        // corners draw smaller than their source; at exactly two slices the middle column has zero
        // width and is skipped.
        final int borderX = Math.min(background.slice(), (layout.backgroundRight - layout.backgroundLeft) / 2);
        final int borderY = Math.min(background.slice(), (layout.backgroundBottom - layout.backgroundTop) / 2);
        final int[] x = {layout.backgroundLeft, layout.backgroundLeft + borderX, layout.backgroundRight - borderX, layout.backgroundRight};
        final int[] y = {layout.backgroundTop, layout.backgroundTop + borderY, layout.backgroundBottom - borderY, layout.backgroundBottom};
        // Source edges always use the full slice: slice 4 of a 16-wide base gives u = 0, 4, 12,
        // 16, so 8 centre pixels stretch over the interior.
        final int[] u = {0, background.slice(), background.baseWidth() - background.slice(), background.baseWidth()};
        final int[] v = {0, background.slice(), background.baseHeight() - background.slice(), background.baseHeight()};

        final List<Quad> quads = new ArrayList<>(9);
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                if (x[column] == x[column + 1] || y[row] == y[row + 1]) {
                    continue;
                }
                quads.add(new Quad(
                    x[column], y[row], x[column + 1], y[row + 1],
                    u[column], v[row], u[column + 1] - u[column], v[row + 1] - v[row]
                ));
            }
        }

        // Quads come out row by row, left to right, at most nine.
        return List.copyOf(quads);
    }

    private record Entry(Component name, Component score) {
    }

}
