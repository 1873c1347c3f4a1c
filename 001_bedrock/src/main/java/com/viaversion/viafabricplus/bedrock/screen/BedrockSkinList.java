/*
 * A scrollable selection list in which each row shows a name line and a dimmer detail line, and
 * which reports choices back by row index. show rebuilds the rows from a list of Entry values and
 * can preselect one index. A user-driven selection change calls the selected callback, and a
 * double-click also calls the activated callback. Row reaches the enclosing list's layout and
 * callbacks because it is an inner class.
 */
package com.viaversion.viafabricplus.bedrock.screen;

import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

final class BedrockSkinList extends ObjectSelectionList<BedrockSkinList.Row> {
    /**
     * Fits the two text lines drawn at offsets 3 and 14 from the row top.
     */
    private static final int ROW_HEIGHT = 26;

    private final IntConsumer selected;
    private final IntConsumer activated;

    BedrockSkinList(final Minecraft minecraft, final int x, final int y, final int width, final int height,
                    final IntConsumer selected, final IntConsumer activated) {
        // The parent constructor takes no x, so the horizontal position is applied separately
        // right after.
        super(minecraft, width, height, y, ROW_HEIGHT);
        this.setX(x);
        this.selected = selected;
        this.activated = activated;
    }

    /**
     * Each row keeps its position in entries as its index. A selection outside the range, such as
     * -1, leaves nothing selected and nothing scrolled.
     */
    void show(final List<Entry> entries, final int selection) {
        clearEntries();
        for (int index = 0; index < entries.size(); index++) {
            addEntry(new Row(index, entries.get(index)));
        }
        if (selection >= 0 && selection < entries.size()) {
            // Calls the parent directly, bypassing the override below, so a programmatic
            // preselection does not fire the selected callback.
            super.setSelected(children().get(selection));
            scrollToEntry(children().get(selection));
        }
    }

    @Override
    public int getRowWidth() {
        // Rows are 12 pixels narrower than the list, so a width of 200 gives rows 188 wide.
        return getWidth() - 12;
    }

    @Override
    public void setSelected(@Nullable final Row row) {
        // Compared before the parent call, because afterwards getSelected would already return
        // row.
        final boolean changed = row != getSelected();
        super.setSelected(row);
        // Reselecting the current row or clearing with null notifies nobody.
        if (row != null && changed) {
            selected.accept(row.index);
        }
    }

    record Entry(Component name, Component detail) {
    }

    final class Row extends ObjectSelectionList.Entry<Row> {
        private final int index;
        private final Entry entry;

        private Row(final int index, final Entry entry) {
            this.index = index;
            this.entry = entry;
        }

        @Override
        public void extractContent(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final boolean hovered, final float delta) {
            final Font font = minecraft.font;
            // Pads the text 4 pixels on each side, so a row width of 188 leaves 180 for
            // ellipsizing.
            final int left = getRowLeft() + 4;
            final int width = getRowWidth() - 8;
            graphics.text(
                    font,
                    BedrockScreenLayout.ellipsize(font, entry.name(), width),
                    left,
                    getY() + 3,
                    0xFFFFFFFF
            );
            // The detail line is drawn in grey 14 pixels below the row top, under the white name.
            graphics.text(
                    font,
                    BedrockScreenLayout.ellipsize(font, entry.detail(), width),
                    left,
                    getY() + 14,
                    0xFFA0A0A0
            );
        }

        @Override
        public boolean mouseClicked(final MouseButtonEvent click, final boolean doubled) {
            // Goes through the list's override, so the selected callback fires only when this row
            // was not already selected.
            BedrockSkinList.this.setSelected(this);
            if (doubled) {
                // Activation fires on every double-click, even when the row was already selected.
                activated.accept(index);
            }
            // Consumes every click, whatever the mouse button.
            return true;
        }

        @Override
        public Component getNarration() {
            return Component.translatable("narrator.select", entry.name());
        }
    }
}
