// Stand-in for the game's client class ObjectSelectionList (plain).
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

public abstract class ObjectSelectionList<E extends ObjectSelectionList.Entry<E>> extends AbstractWidget {
    protected final Minecraft minecraft;
    protected final int itemHeight;
    private final List<E> children = new ArrayList<>();
    private @Nullable E selected;
    private double scrollAmount;

    public ObjectSelectionList(final Minecraft minecraft, final int width, final int height, final int y, final int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    public List<E> children() {
        return this.children;
    }

    protected int addEntry(final E entry) {
        this.children.add(entry);
        return this.children.size() - 1;
    }

    protected void clearEntries() {
        this.children.clear();
        this.selected = null;
    }

    protected boolean removeEntry(final E entry) {
        final boolean removed = this.children.remove(entry);
        if (removed && entry == this.selected) this.selected = null;
        return removed;
    }

    public @Nullable E getSelected() {
        return this.selected;
    }

    public void setSelected(final @Nullable E entry) {
        this.selected = entry;
    }

    public int getRowWidth() {
        return 220;
    }

    public int getRowLeft() {
        return this.getX() + this.width / 2 - this.getRowWidth() / 2;
    }

    public int getRowTop(final int index) {
        return this.getY() + 4 - (int) this.scrollAmount + index * this.itemHeight;
    }

    protected int scrollBarX() {
        return this.getRowLeft() + this.getRowWidth() + 6;
    }

    protected void scrollToEntry(final E entry) {
        final int index = this.children.indexOf(entry);
        final int top = index * this.itemHeight;
        if (top < this.scrollAmount) this.setScrollAmount(top);
        else if (top + this.itemHeight > this.scrollAmount + this.height - 4) this.setScrollAmount(top + this.itemHeight - this.height + 4);
    }

    public void updateSizeAndPosition(final int width, final int height, final int x, final int y) {
        this.setRectangle(width, height, x, y);
        this.setScrollAmount(this.scrollAmount);
    }

    public double scrollAmount() {
        return this.scrollAmount;
    }

    public void setScrollAmount(final double amount) {
        this.scrollAmount = Math.max(0.0, Math.min(amount, Math.max(0, this.children.size() * this.itemHeight + 4 - this.height)));
    }

    @Override
    public boolean mouseScrolled(final double x, final double y, final double horizontal, final double vertical) {
        this.setScrollAmount(this.scrollAmount - vertical * this.itemHeight / 2.0);
        return true;
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        // Ignores the scrollbar and the horizontal position of the press: any press inside the
        // widget picks the row at that height, whereas the game's list first checks for a
        // scrollbar drag and only selects an entry actually under the cursor.
        if (!this.isMouseOver(event.x(), event.y())) return false;
        final int index = (int) ((event.y() - this.getY() - 4 + this.scrollAmount) / this.itemHeight);
        if (index < 0 || index >= this.children.size()) return false;
        final E entry = this.children.get(index);
        this.setSelected(entry);
        entry.mouseClicked(event, doubleClick);
        return true;
    }

    /**
     * Draws only the rows, with no background, selection outline, scrollbar or clipping, so a row
     * that is partly outside the widget is drawn whole; the game's list clips rows to its bounds
     * and draws its scrollbar.
     */
    @Override
    protected void extractWidgetRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        for (int i = 0; i < this.children.size(); i++) {
            final int top = this.getRowTop(i);
            if (top + this.itemHeight < this.getY() || top > this.getBottom()) continue;
            final E entry = this.children.get(i);
            entry.setX(this.getRowLeft());
            entry.setY(top);
            entry.setWidth(this.getRowWidth());
            entry.setHeight(this.itemHeight);
            entry.extractContent(graphics, mouseX, mouseY, entry.isMouseOver(mouseX, mouseY), partialTick);
        }
    }

    /**
     * Produces no narration, while the game's list narrates the selected or hovered entry.
     */
    @Override
    protected void updateWidgetNarration(final NarrationElementOutput narration) {
    }

    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        private int x;
        private int y;
        private int width;
        private int height;

        public abstract Component getNarration();

        public abstract void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick);

        public int getX() {
            return this.x;
        }

        public int getY() {
            return this.y;
        }

        public int getWidth() {
            return this.width;
        }

        public int getHeight() {
            return this.height;
        }

        public int getContentX() {
            return this.x;
        }

        public int getContentY() {
            return this.y;
        }

        public int getContentWidth() {
            return this.width;
        }

        public int getContentHeight() {
            return this.height;
        }

        public void setX(final int x) {
            this.x = x;
        }

        public void setY(final int y) {
            this.y = y;
        }

        public void setWidth(final int width) {
            this.width = width;
        }

        public void setHeight(final int height) {
            this.height = height;
        }

        @Override
        public boolean isMouseOver(final double x, final double y) {
            return x >= this.x && y >= this.y && x < this.x + this.width && y < this.y + this.height;
        }
    }
}
