/*
 * Static layout helpers shared by the Bedrock screens: pixel constants for margins, rows, the
 * footer and colors, plus methods that derive positions from the screen width and height.
 * `statusTop` and `contentBottom` carve a two-line status band out of the bottom of the screen.
 * `split` fits its content above that band, and `status` draws text into it, so the two always
 * agree. `title` and `status` shorten text with `ellipsize`. `row` and `selectable` only configure
 * buttons the caller has already built, and `panel` draws a translucent box with a one-pixel
 * border.
 */
package com.viaversion.viafabricplus.bedrock.screen;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Shared sizing for Bedrock-only screens. */
public final class BedrockScreenLayout {
    public static final int TOP_BAR = 30;
    private static final int BACK_RIGHT = 69;
    private static final int WALLET_LEFT_MARGIN = 140;

    public static final int MARGIN = 8;
    public static final int GAP = 4;
    public static final int ROW = 24;
    public static final int FOOTER = 30;
    public static final int STATUS_LINES = 2;
    /**
     * ARGB colors: the top byte is alpha, so PANEL is translucent black and PANEL_BORDER is
     * translucent white.
     */
    public static final int PANEL = 0x66000000;
    public static final int PANEL_BORDER = 0x33FFFFFF;
    public static final int MUTED = 0xFFA0A0A0;

    private BedrockScreenLayout() {
    }

    public static void title(final GuiGraphicsExtractor graphics, final Font font, final int width, final Component title) {
        // Example: width 400 gives walletWidth (400-140)/2-38 = 92, leftSafe 200-69 = 131 and
        // rightSafe 400-92-8-26 = 274. The radius is then min(131, 274-200) = 74, so the title is
        // ellipsized to 148 px.
        final int walletWidth = Math.min(120, Math.max(24, (width - WALLET_LEFT_MARGIN) / 2 - 38));
        final int leftSafe = width / 2 - BACK_RIGHT;
        final int rightSafe = width - walletWidth - MARGIN - 26;
        // The radius is half the width the centered title may use: the smaller of the free space
        // on either side of center, but never below 20.
        final int radius = Math.max(20, Math.min(leftSafe, rightSafe - width / 2));
        graphics.centeredText(font, ellipsize(font, title, radius * 2), width / 2, 11, 0xFFFFFFFF);
    }

    public static <T extends AbstractButton> T selectable(final T button, final BooleanSupplier selected) {
        // The supplier is handed over rather than read once, so the highlight follows the current
        // selection without rebuilding the button.
        button.setOverrideRenderHighlightedSprite(selected::getAsBoolean);
        return button;
    }

    public static int statusTop(final int height, final boolean footer) {
        final int footerHeight = footer ? FOOTER : GAP;
        // The band holds STATUS_LINES lines of 10 px plus 2 px. For height 240 with a footer it
        // starts at 240-30-20-2 = 188; without a footer it starts at 240-4-22 = 214.
        return height - footerHeight - STATUS_LINES * 10 - 2;
    }

    public static int contentBottom(final int height, final boolean footer) {
        return statusTop(height, footer) - GAP;
    }

    /** Draws up to two centered lines, ellipsizing a second line that still does not fit. */
    public static void status(final GuiGraphicsExtractor graphics, final Font font, final int width, final int height,
            final boolean footer, final Component status) {
        // A null or empty status draws nothing.
        if (status == null || status.getString().isEmpty()) return;
        final int lineWidth = Math.min(width - MARGIN * 2, 400);
        final List<FormattedCharSequence> lines = font.split(status, lineWidth);
        final int shown = Math.min(STATUS_LINES, lines.size());
        // With only one line, the top moves down 10 px, so a single line sits at the bottom of the
        // band next to the footer.
        final int top = statusTop(height, footer) + (STATUS_LINES - shown) * 10;
        for (int i = 0; i < shown; i++) {
            FormattedCharSequence line = lines.get(i);
            // When the text wraps to more than two lines, the second line is rebuilt from the
            // plain text left after the first line and ellipsized, so the overflow ends in "..."
            // instead of being dropped. Only the status's top-level style is kept on that line.
            if (i == 1 && lines.size() > STATUS_LINES) {
                final String rest = status.getString().substring(Math.min(status.getString().length(), plain(lines.getFirst()).length())).strip();
                line = ellipsize(font, Component.literal(rest).withStyle(status.getStyle()), lineWidth);
            }
            graphics.centeredText(font, line, width / 2, top + i * 10, 0xFF58A6FF);
        }
    }

    public static void panel(final GuiGraphicsExtractor graphics, final int x, final int y, final int width, final int height) {
        // Fill first, then four one-pixel edges; the side edges skip the corner rows that the top
        // and bottom edges already cover.
        graphics.fill(x, y, x + width, y + height, PANEL);
        graphics.fill(x, y, x + width, y + 1, PANEL_BORDER);
        graphics.fill(x, y + height - 1, x + width, y + height, PANEL_BORDER);
        graphics.fill(x, y + 1, x + 1, y + height - 1, PANEL_BORDER);
        graphics.fill(x + width - 1, y + 1, x + width, y + height - 1, PANEL_BORDER);
    }

    /**
     * A preview column and a content column that share one vertical span, top to bottom.
     */
    public record Split(int previewX, int previewWidth, int contentX, int contentWidth, int top, int bottom) {
        public int height() {
            return bottom - top;
        }
    }

    /**
     * Lays out a model preview beside detail content. The block is vertically
     * centered within the content area.
     */
    public static Split split(final int width, final int height, final boolean footer, final int maxContentWidth) {
        final int blockWidth = width - MARGIN * 2;
        final int top = 32;
        final int bottom = contentBottom(height, footer);
        final int available = bottom - top;
        final int blockHeight = Math.min(available, 280);
        // Example: width 640, height 360, footer, maxContentWidth 300. blockWidth is 624 and
        // bottom is 304, so blockHeight is 272 and previewWidth is clamp(min(208, 163), 80, 168) =
        // 163. contentWidth is min(300, 453) = 300, blockX is (640-163-8-300)/2 = 84, and the
        // content starts at 255.
        final int previewWidth = Math.clamp(Math.min(blockWidth / 3, blockHeight * 3 / 5), 80, 168);
        final int contentWidth = Math.min(maxContentWidth, blockWidth - previewWidth - GAP * 2);
        final int gap = GAP * 2;
        final int blockX = (width - previewWidth - gap - contentWidth) / 2;
        final int blockY = top + (available - blockHeight) / 2;
        return new Split(blockX, previewWidth, blockX + previewWidth + gap, contentWidth, blockY, blockY + blockHeight);
    }

    /** Places equally sized buttons in one row; the last button takes the rounding remainder. */
    public static void row(final int left, final int y, final int rowWidth, final AbstractButton... buttons) {
        // Needs at least one button, since the count is the divisor. Example: three buttons in 100
        // px are each (100-8)/3 = 30 wide at x 0, 34 and 68, and the last grows to 100-68 = 32.
        final int buttonWidth = (rowWidth - (buttons.length - 1) * GAP) / buttons.length;
        for (int i = 0; i < buttons.length; i++) {
            final int x = left + i * (buttonWidth + GAP);
            buttons[i].setRectangle(i == buttons.length - 1 ? rowWidth - i * (buttonWidth + GAP) : buttonWidth, 20, x, y);
        }
    }

    public static FormattedCharSequence ellipsize(final Font font, final Component component, final int width) {
        // Text that fits is returned with all its styles. Otherwise it is cut to the width minus
        // the width of "...", trailing spaces are stripped, and only the top-level style is
        // reapplied.
        if (font.width(component) <= width) return component.getVisualOrderText();
        final String value = font.plainSubstrByWidth(component.getString(), Math.max(0, width - font.width("...")));
        return Component.literal(value.stripTrailing() + "...").withStyle(component.getStyle()).getVisualOrderText();
    }

    /**
     * Rebuilds the unstyled text of a wrapped line from its code points; `status` uses its length
     * to find where the first line ended in the original string.
     */
    private static String plain(final FormattedCharSequence line) {
        final StringBuilder out = new StringBuilder();
        line.accept((index, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }
}
