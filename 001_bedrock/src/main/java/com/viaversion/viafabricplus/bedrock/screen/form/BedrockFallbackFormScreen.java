/*
 * Shows a fallback form as a title, wrapped content and one button per form button in a scrollable
 * panel, with a cancel button fixed below it. The panel runs from `TOP` down to `bottom()`, and
 * `position` places the buttons under the content, offset by `scroll`. A form button sends its
 * `responseIndex` through `BedrockNativeForms.respond`, and closing sends -1; `responded` allows
 * at most one response per screen. `tick` closes the screen once the form is no longer current for
 * its connection, and `clearDialog` marks it answered so that closing sends nothing.
 */
package com.viaversion.viafabricplus.bedrock.screen.form;

import com.viaversion.viafabricplus.bedrock.screen.BedrockScreenLayout;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiHudPolicy;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiText;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

final class BedrockFallbackFormScreen extends Screen implements NativeUiHudPolicy {
    /**
     * The connection that answers the form, and the one `tick` checks to see whether the form is
     * still current.
     */
    private final ClientPacketListener owner;
    private final int formId;
    private final BedrockFormScene.Fallback form;
    private final Component content;
    /**
     * The height of the title band above the panel and of the cancel-button band below it, since
     * `bottom()` is `height - TOP`.
     */
    private static final int TOP = 30;
    private final List<Button> buttons = new ArrayList<>();
    private Button close;
    /**
     * Scroll offset in pixels; `position` clamps it to 0..`maximumScroll()`.
     */
    private int scroll;
    private int contentHeight;
    private int panelWidth;
    private boolean responded;

    BedrockFallbackFormScreen(ClientPacketListener owner, int formId, BedrockFormScene.Fallback form) {
        super(NativeUiText.component(form.title()));
        this.owner = owner;
        this.formId = formId;
        this.form = form;
        this.content = NativeUiText.component(form.content());
    }

    @Override
    public boolean renderHud() {
        return form.forceRenderBelow();
    }

    @Override
    protected void init() {
        // `init` can run again, for example after a resize, so the old button list is cleared
        // before buttons are rebuilt.
        buttons.clear();
        // Width is clamped to 40..360 with 16 pixels of margin per side, so a 200-wide window
        // gives a 168-wide panel.
        panelWidth = Math.max(40, Math.min(360, this.width - 32));
        contentHeight = font.split(content, panelWidth).size() * font.lineHeight;
        for (BedrockFormScene.FallbackButton button : form.buttons()) {
            buttons.add(addRenderableWidget(Button.builder(
                            NativeUiText.component(button.caption()), pressed -> respond(button.responseIndex()))
                    .bounds((this.width - panelWidth) / 2, 0, panelWidth, 20).build()));
        }
        // Added with `addWidget` and not as a renderable, so the scissored
        // `super.extractRenderState` does not draw it; it is drawn on its own at the end of
        // `extractRenderState`.
        close = addWidget(Button.builder(CommonComponents.GUI_CANCEL, pressed -> this.onClose())
                .bounds((this.width - 150) / 2, this.height - TOP + 5, 150, 20).build());
        position();
    }

    private int bottom() {
        return this.height - TOP;
    }

    private int maximumScroll() {
        int buttonHeight = 14 + buttons.size() * 24;
        // Content plus 24 pixels per button and a 14-pixel gap, minus the visible height. With
        // height 200, 90 pixels of content and 3 buttons: 176 - 136 = 40.
        return Math.max(0, contentHeight + buttonHeight - Math.max(1, bottom() - TOP - 4));
    }

    private void position() {
        scroll = Math.clamp(scroll, 0, maximumScroll());
        for (int i = 0; i < buttons.size(); i++) {
            Button button = buttons.get(i);
            // Buttons start 10 pixels below the content and sit 24 pixels apart.
            button.setY(TOP + 10 + contentHeight + i * 24 - scroll);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        extractTransparentBackground(graphics);
        int left = (this.width - panelWidth) / 2;
        graphics.centeredText(font, BedrockScreenLayout.ellipsize(font, this.title, this.width - 16),
                this.width / 2, 12, 0xffffffff);
        BedrockScreenLayout.panel(graphics, left - 8, TOP - 4, panelWidth + 16, bottom() - TOP + 4);
        // Clips content and buttons to the panel's inside so scrolled-out parts stay hidden.
        graphics.enableScissor(0, TOP, this.width, bottom() - 4);
        try {
            graphics.textWithWordWrap(font, content, left, TOP + 2 - scroll, panelWidth, 0xffffffff, false);
            super.extractRenderState(graphics, mouseX, mouseY, delta);
        } finally {
            graphics.disableScissor();
        }
        int track = bottom() - TOP - 4;
        Thumb thumb = thumb(track, maximumScroll(), scroll);
        if (thumb != null) {
            int barX = left + panelWidth + 3;
            graphics.fill(barX, TOP, barX + 3, TOP + track, 0x40000000);
            graphics.fill(barX, TOP + thumb.offset(), barX + 3, TOP + thumb.offset() + thumb.length(), 0xffc0c0c0);
        }
        close.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    /// Returns the scroll thumb's size and position, or `null` when the panel fits.
    @Nullable
    static Thumb thumb(int track, int maximum, int scroll) {
        if (track <= 0 || maximum <= 0) return null;
        // Length is track² / (track + maximum), at least 16 and at most the track. With track 136
        // and maximum 40 this is 105, and at scroll 40 the offset is (136 - 105) * 40 / 40 = 31.
        int length = Math.min(track, Math.max(16, track * track / (track + maximum)));
        return new Thumb((track - length) * scroll / maximum, length);
    }

    record Thumb(int offset, int length) {
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double amountX, double amountY) {
        // One wheel notch moves 18 pixels; scrolling up gives a positive amount, which lowers
        // `scroll`.
        scroll -= (int) (amountY * 18.0D);
        position();
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        /// Do not scroll before Button's Space/Enter action sets the form response.
        boolean result = super.keyPressed(event);
        // After focus moves by keyboard, the panel scrolls just far enough to bring the focused
        // button inside the visible area.
        if (getFocused() instanceof Button button) {
            // The cancel button lies outside the scroll area, so focusing it never scrolls.
            if (button == close) return result;
            if (button.getY() < TOP) scroll += button.getY() - TOP;
            else if (button.getBottom() > bottom() - 4) scroll += button.getBottom() - (bottom() - 4);
            position();
        }
        return result;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The cancel button sits below `bottom() - 4`, so it must be checked before the
        // panel-bounds test rejects the click.
        if (close.isMouseOver(event.x(), event.y()))
            return close.mouseClicked(event, doubleClick);
        /// Do not let Screen dispatch text/scrollbar hits to widgets scrolled outside the panel.
        return event.y() >= TOP && event.y() < bottom() - 4 && super.mouseClicked(event, doubleClick);
    }

    private void respond(int action) {
        // Guards against a second response, for example a button press followed by the `onClose`
        // that closing the screen may trigger.
        if (responded) return;
        responded = true;
        BedrockNativeForms.respond(owner, formId, action);
        minecraft.gui.setScreen(null);
    }

    boolean clearDialog(ClientPacketListener result) {
        // Returns false for any other connection. For the owner it marks the form answered without
        // sending anything, so a later close sends no -1.
        if (owner != result) return false;
        responded = true;
        return true;
    }

    @Override
    public void onClose() {
        // -1 is sent as the cancel response.
        respond(-1);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void tick() {
        // Closes the screen when the owner no longer has this form as its current one.
        if (!BedrockNativeForms.current(owner)) minecraft.gui.setScreen(null);
    }
}
