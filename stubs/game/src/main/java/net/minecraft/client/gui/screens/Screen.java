// Stand-in for the game's client class Screen (plain).
package net.minecraft.client.gui.screens;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

public class Screen implements GuiEventListener, Renderable {
    private boolean dragging;
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private @Nullable GuiEventListener focused;

    protected Screen(final Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return this.title;
    }

    public final void init(final Minecraft minecraft, final int width, final int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        this.clearWidgets();
        this.init();
        this.setInitialFocus();
    }

    protected void init() {
    }

    protected void setInitialFocus() {
    }

    public void resize(final int width, final int height) {
        this.width = width;
        this.height = height;
        this.repositionElements();
    }

    protected void repositionElements() {
        this.rebuildWidgets();
    }

    protected void rebuildWidgets() {
        this.clearWidgets();
        this.focused = null;
        this.init();
        this.setInitialFocus();
    }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(final T widget) {
        this.renderables.add(widget);
        this.children.add(widget);
        return widget;
    }

    protected <T extends Renderable> T addRenderableOnly(final T renderable) {
        this.renderables.add(renderable);
        return renderable;
    }

    protected <T extends GuiEventListener> T addWidget(final T widget) {
        this.children.add(widget);
        return widget;
    }

    protected void removeWidget(final GuiEventListener widget) {
        this.children.remove(widget);
        if (widget instanceof Renderable renderable) this.renderables.remove(renderable);
    }

    protected void clearWidgets() {
        this.children.clear();
        this.renderables.clear();
    }

    public List<? extends GuiEventListener> children() {
        return this.children;
    }

    public void setDragging(final boolean dragging) {
        this.dragging = dragging;
    }

    public @Nullable GuiEventListener getFocused() {
        return this.focused;
    }

    public void setFocused(final @Nullable GuiEventListener focused) {
        if (this.focused != null && this.focused != focused) this.focused.setFocused(false);
        this.focused = focused;
        if (focused != null) focused.setFocused(true);
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        this.extractBackground(graphics, mouseX, mouseY, partialTick);
        for (final Renderable renderable : List.copyOf(this.renderables)) renderable.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    public void extractRenderStateWithTooltipAndSubtitles(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        // Draws no tooltip or subtitles, which the game's screen adds after the screen itself.
        this.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    public void extractBackground(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        // Always draws this gradient, unlike the game, which adds blur and, with no level loaded,
        // a panorama.
        this.extractTransparentBackground(graphics);
    }

    public void extractTransparentBackground(final GuiGraphicsExtractor graphics) {
        graphics.fillGradient(0, 0, this.width, this.height, 0xC0101010, 0xD0101010);
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        for (final GuiEventListener child : List.copyOf(this.children)) {
            if (child.mouseClicked(event, doubleClick)) {
                // Unlike the game, a left click here never starts a drag, so the dragging flag
                // changes only through setDragging.
                this.setFocused(child);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(final MouseButtonEvent event) {
        return this.focused != null && this.focused.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(final MouseButtonEvent event, final double dragX, final double dragY) {
        // Forwards whether or not a drag is in progress, where the game also needs the dragging
        // flag and a left button.
        return this.focused != null && this.focused.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(final double x, final double y, final double horizontal, final double vertical) {
        for (final GuiEventListener child : List.copyOf(this.children)) {
            if (child.isMouseOver(x, y) && child.mouseScrolled(x, y, horizontal, vertical)) return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        if (event.isEscape() && this.shouldCloseOnEsc()) {
            this.onClose();
            return true;
        }
        // Focus never moves with Tab or arrow keys here, unlike the game.
        return this.focused != null && this.focused.keyPressed(event);
    }

    @Override
    public boolean keyReleased(final KeyEvent event) {
        return this.focused != null && this.focused.keyReleased(event);
    }

    @Override
    public boolean charTyped(final CharacterEvent event) {
        return this.focused != null && this.focused.charTyped(event);
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public void onClose() {
        this.minecraft.gui.setScreen(null);
    }

    public void removed() {
    }

    public void tick() {
    }

    public void onFilesDrop(final List<Path> paths) {
    }

    public boolean isPauseScreen() {
        return true;
    }
}
