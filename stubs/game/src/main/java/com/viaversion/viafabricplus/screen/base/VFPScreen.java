// Stand-in for the host mod's base screen: optional back button, footer buttons, search bar, toast line, opening over a parent screen, and its action list.
package com.viaversion.viafabricplus.screen.base;

import java.util.function.Consumer;

import com.mojang.blaze3d.platform.InputConstants;
import com.viaversion.viafabricplus.screen.base.list.VFPListEntry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

public class VFPScreen extends Screen {
    private static final int BUTTON_HEIGHT = 20;
    private static final int MARGIN = 5;

    private final boolean backButton;
    private @Nullable Screen parent;
    private @Nullable Component toast;

    public VFPScreen(final Component title, final boolean backButton) {
        super(title);
        this.backButton = backButton;
    }

    /**
     * Shows the screen and returns to the given one when it closes.
     */
    public void open(final @Nullable Screen parent) {
        this.parent = parent;
        setScreen(this);
    }

    public static void setScreen(final @Nullable Screen screen) {
        final Minecraft minecraft = Minecraft.getInstance();
        minecraft.execute(() -> minecraft.gui.setScreen(screen));
    }

    @Override
    protected void init() {
        if (this.backButton) {
            this.addRenderableWidget(Button.builder(Component.literal("<-"), button -> this.onClose()).bounds(MARGIN, MARGIN, BUTTON_HEIGHT, BUTTON_HEIGHT).build());
        }
    }

    /**
     * Subclasses add their footer buttons while they are built, before or after calling init;
     * they are laid out in one row along the bottom edge, equally wide.
     */
    protected void addFooter(final Button... buttons) {
        final int width = (this.width - MARGIN * (buttons.length + 1)) / buttons.length;
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setRectangle(width, BUTTON_HEIGHT, MARGIN + i * (width + MARGIN), this.height - BUTTON_HEIGHT - MARGIN);
            this.addRenderableWidget(buttons[i]);
        }
    }

    /**
     * A text field at the top whose every change goes to the listener.
     */
    protected EditBox addSearchBar(final Consumer<String> listener) {
        final int width = Math.min(200, this.width - 2 * (MARGIN + BUTTON_HEIGHT + MARGIN));
        final EditBox search = new EditBox(this.font, (this.width - width) / 2, MARGIN, width, BUTTON_HEIGHT, Component.empty());
        search.setResponder(listener);
        return this.addRenderableWidget(search);
    }

    /**
     * The message stays under the title until the next one replaces it.
     */
    public void showToast(final Component message) {
        this.toast = message;
    }

    public void renderTitle(final GuiGraphicsExtractor graphics) {
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        this.renderTitle(graphics);
        if (this.toast != null) {
            graphics.centeredText(this.font, this.toast, this.width / 2, MARGIN + BUTTON_HEIGHT + MARGIN, -1);
        }
    }

    @Override
    public void onClose() {
        this.minecraft.gui.setScreen(this.parent);
    }

    /**
     * A list whose entries run their action on a double click or on Enter.
     */
    public abstract static class ActionList extends ObjectSelectionList<VFPListEntry> {

        protected ActionList(final Minecraft minecraft, final int width, final int height, final int top, final int bottom, final int itemHeight) {
            super(minecraft, width, height - top - bottom, top, itemHeight);
        }

        /**
         * Returns whether the entry did something.
         */
        protected abstract boolean activate(VFPListEntry entry);

        public @Nullable VFPListEntry getFocused() {
            return this.getSelected();
        }

        public void setFocused(final @Nullable VFPListEntry entry) {
            this.setSelected(entry);
        }

        @Override
        public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
            final boolean clicked = super.mouseClicked(event, doubleClick);
            if (clicked && doubleClick && this.getSelected() != null) {
                this.activate(this.getSelected());
            }
            return clicked;
        }

        @Override
        public boolean keyPressed(final KeyEvent event) {
            if (event.key() == InputConstants.KEY_RETURN && this.getSelected() != null) {
                return this.activate(this.getSelected());
            }
            return super.keyPressed(event);
        }
    }
}
