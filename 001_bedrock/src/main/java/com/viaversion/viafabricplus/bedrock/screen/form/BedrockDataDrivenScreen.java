package com.viaversion.viafabricplus.bedrock.screen.form;

import com.mojang.blaze3d.platform.InputConstants;
import com.viaversion.viafabricplus.bedrock.render.oreui.OreUiAssets;
import com.viaversion.viafabricplus.bedrock.render.oreui.OreUiImages;
import com.viaversion.viafabricplus.bedrock.render.oreui.OreUiTheme;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiHudPolicy;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiImages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;
import net.draberia.viabedrock.api.model.DataDrivenScreenMessage;
import net.draberia.viabedrock.api.resourcepack.ui.DataDrivenScreenUi;
import net.draberia.viabedrock.api.resourcepack.ui.JsonUiProgram;

/// A screen for a data-driven form, drawn with the bundled OreUI assets.
///
final class BedrockDataDrivenScreen extends Screen implements NativeUiHudPolicy {
    private static final long SWITCH_ANIMATION = 250L;

    private record Box(float x, float y, float width, float height) {

        boolean contains(final double px, final double py) {
            return px >= this.x && py >= this.y && px < this.x + this.width && py < this.y + this.height;
        }

    }

    private record Hit(Box box, Box clip, Runnable action) {

        boolean contains(final double x, final double y) {
            return this.box.contains(x, y) && (this.clip == null || this.clip.contains(x, y));
        }

    }

    private record Slider(DataDrivenScreenUi.Slider slider, Box box) {
    }

    private record Pass(GuiGraphicsExtractor graphics, int mouseX, int mouseY, Box clip) {

        boolean measure() {
            return this.graphics == null;
        }

        boolean hovered(final Box box) {
            return box.contains(this.mouseX, this.mouseY) && (this.clip == null || this.clip.contains(this.mouseX, this.mouseY));
        }
    }

    private final ClientPacketListener owner;
    private final BedrockDataDrivenState state;
    private final BedrockDataDrivenText text;
    private final Map<DataDrivenScreenUi.Binding, EditBox> fields = new HashMap<>();
    private final Map<DataDrivenScreenUi.Binding, Long> switchChanges = new HashMap<>();
    private final Map<String, BedrockDataDrivenStyle> styles = new HashMap<>();
    private final List<Hit> hits = new ArrayList<>();

    private OreUiTheme theme;
    private OreUiImages images;
    private NativeUiImages packImages;
    private float scroll;
    private float scrollMaximum;
    private float scrollShrink;
    private Slider dragging;
    private DataDrivenScreenUi.Binding open;
    private Box openBox;
    private Hit pressed;
    private boolean closed;

    BedrockDataDrivenScreen(final ClientPacketListener owner, final DataDrivenScreenMessage message) {
        super(Component.literal(message.form().title()));
        this.owner = owner;
        this.state = new BedrockDataDrivenState(message);
        this.text = new BedrockDataDrivenText(Minecraft.getInstance().font);
        try {
            final OreUiAssets assets = OreUiAssets.bundled();
            final List<String> themes = assets.themes();
            if (themes.size() != 2) {
                throw new IOException("The OreUI bundle has no form theme");
            }
            this.theme = OreUiTheme.of(themes.toArray(String[]::new));
            this.images = new OreUiImages(assets);
        } catch (IOException failure) {
            throw new IllegalStateException("The OreUI bundle is unavailable", failure);
        }
        // Images supplied by the resource pack.
        this.packImages = new NativeUiImages();
    }

    /// The backend that opened this screen.
    ClientPacketListener owner() {
        return this.owner;
    }

    /// The current form's screen id.
    int screen() {
        return this.state.screen();
    }

    /// Applies a form update and re-syncs the inputs when the state reports a change.
    void update(final DataDrivenScreenMessage message) {
        if (this.state.update(message)) {
            this.syncFields();
        }
    }

    /// Closes the form without sending a close action.
    void closeFromBackend() {
        this.closed = true;
        this.minecraft.gui.setScreen(null);
    }

    @Override
    public boolean renderHud() {
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        this.syncFields();
    }

    private BedrockDataDrivenStyle style(final String styleId) {
        final String mode = this.state.form().colorMode();
        return this.styles.computeIfAbsent(mode + "\u0000" + styleId, s -> BedrockDataDrivenStyle.of(this.theme, mode, styleId));
    }

    private BedrockDataDrivenStyle style() {
        return this.style("");
    }

    /// Reconciles one live input per current binding, carrying a typed value across updates.
    private void syncFields() {
        final Map<DataDrivenScreenUi.Binding, EditBox> keep = new HashMap<>();
        for (final DataDrivenScreenUi.Element element : this.state.form().controls()) {
            if (!(element instanceof DataDrivenScreenUi.TextField field) || field.binding() == null || keep.containsKey(field.binding())) {
                continue;
            }
            final DataDrivenScreenUi.Binding binding = field.binding();
            EditBox box = this.fields.remove(binding);
            final String shown = Objects.toString(this.state.value(binding, field.value()), "");
            if (box == null) {
                box = new EditBox(this.font, 0, 0, 10, 10, Component.literal(field.label()));
                box.setBordered(false);
                box.setMaxLength(5000);
                box.setValue(shown);
            } else if (!box.getValue().equals(shown)) {
                // Silence the responder so the synced value is not sent back.
                box.setResponder(s -> {
                });
                box.setValue(shown);
            }
            // Reattach the responder that sends edits.
            box.setResponder(value -> this.set(binding, value));
            box.setEditable(!field.disabled());
            keep.put(binding, box);
        }
        for (final EditBox removed : this.fields.values()) {
            this.removeWidget(removed);
        }
        this.fields.clear();
        this.fields.putAll(keep);
        for (final EditBox box : keep.values()) {
            if (!this.children().contains(box)) {
                this.addWidget(box);
            }
        }
    }

    // Sends a value change for the binding.
    private void set(final DataDrivenScreenUi.Binding binding, final Object value) {
        if (this.closed || binding == null) {
            return;
        }
        final long edit = this.state.edit(binding, value);
        BedrockDataDrivenScreens.send(this.owner, this.state.screen(), edit, "set", binding, value);
    }

    private void press(final DataDrivenScreenUi.Binding binding, final boolean closes) {
        if (this.closed || binding == null) {
            return;
        }
        final long edit = this.state.edit(binding, null);
        BedrockDataDrivenScreens.send(this.owner, this.state.screen(), edit, "press", binding, null);
        if (closes) {
            this.closeLocally();
        }
    }

    private void closeLocally() {
        this.closed = true;
        this.minecraft.gui.setScreen(null);
    }

    @Override
    public void onClose() {
        // Escape closes the open list before it closes the form.
        if (this.open != null) {
            this.open = null;
            return;
        }
        if (!this.closed) {
            final long edit = this.state.edit(null, null);
            BedrockDataDrivenScreens.send(this.owner, this.state.screen(), edit, "close", null, null);
        }
        this.closeLocally();
    }

    @Override
    public void removed() {
        this.text.close();
        this.images.close();
        this.packImages.close();
    }

    @Override
    public void tick() {
        if (!BedrockNativeForms.current(this.owner)) {
            this.closeLocally();
        }
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float delta) {
        final BedrockDataDrivenStyle style = this.style();
        final DataDrivenScreenUi.Form form = this.state.form();
        this.hits.clear();
        graphics.fill(0, 0, this.width, this.height, style.layoutBackground());
        // The panel is at most 180 wide and 80% of the screen high.
        final float panelWidth = Math.min(BedrockDataDrivenStyle.PANEL_WIDTH, this.width);
        final float[] padding = style.panelPadding();
        final float contentWidth = panelWidth - padding[1] - padding[3];
        // The unconstrained measure fixes the natural height and so the scroll range.
        final Pass measure = new Pass(null, mouseX, mouseY, null);
        this.scrollShrink = 0;
        final float natural = padding[0] + this.title(measure, form, 0, 0, contentWidth)
                + this.column(measure, form.elements(), 0, 0, contentWidth) + padding[2];
        final float panelHeight = Math.min(natural, this.height * BedrockDataDrivenStyle.PANEL_MAXIMUM_HEIGHT);
        this.scrollShrink = natural - panelHeight;
        final float panelX = (this.width - panelWidth) / 2;
        final float panelY = (this.height - panelHeight) / 2;
        final OreUiImages.Texture panel = this.images.texture(style.panelImage());
        OreUiImages.borderImage(graphics, panel != null ? panel : this.images.named("container_default"),
                panelX, panelY, panelWidth, panelHeight, style.panelSlice(), style.panelBorder(), true, -1);
        final Pass pass = new Pass(graphics, mouseX, mouseY, null);
        final float left = panelX + padding[3];
        float y = panelY + padding[0];
        y += this.title(pass, form, left, y, contentWidth);
        graphics.enableScissor(Math.round(panelX), Math.round(panelY), Math.round(panelX + panelWidth), Math.round(panelY + panelHeight));
        try {
            this.column(pass, form.elements(), left, y, contentWidth);
        } finally {
            graphics.disableScissor();
        }
        if (form.close() != null) {
            this.closeButton(pass, form.close(), panelX + panelWidth, panelY);
        }
        if (this.open != null) {
            this.openDropdown(pass);
        }
    }

    /// The title, drawn as header text above the content.
    private float title(final Pass pass, final DataDrivenScreenUi.Form form, final float x, final float y, final float width) {
        if (form.title().isEmpty()) {
            return 0;
        }
        return this.formText(pass, new DataDrivenScreenUi.Text(form.title(), true, ""), x, y, width, false);
    }

    private void closeButton(final Pass pass, final DataDrivenScreenUi.Binding binding, final float panelRight, final float panelTop) {
        final BedrockDataDrivenStyle style = this.style();
        final float[] padding = style.closePadding();
        final float glyph = this.text.width(BedrockDataDrivenText.Face.BODY, "x");
        final Box box = new Box(panelRight - padding[1] - glyph - padding[3], panelTop + style.closeMarginTop(),
                padding[3] + glyph + padding[1], padding[0] + BedrockDataDrivenText.Face.BODY.lineHeight);
        final boolean hovered = pass.hovered(box);
        this.text.draw(pass.graphics(), BedrockDataDrivenText.Face.BODY, BedrockDataDrivenText.format("x"),
                box.x() + padding[3], box.y() + padding[0],
                hovered ? style.textHoverColor() : style.textColor(), style.textShadow());
        this.hits.add(new Hit(box, null, () -> this.press(binding, true)));
    }

    /// Lays elements out vertically and returns their total height.
    private float column(final Pass pass, final List<DataDrivenScreenUi.Element> elements, final float x, final float y, final float width) {
        float top = y;
        for (final DataDrivenScreenUi.Element element : elements) {
            top += this.element(pass, element, x, top, width);
        }
        return top - y;
    }

    private float element(final Pass pass, final DataDrivenScreenUi.Element element, final float x, final float y, final float width) {
        final BedrockDataDrivenStyle style = this.style();
        return switch (element) {
            case DataDrivenScreenUi.Spacing ignored -> style.spacing();
            case DataDrivenScreenUi.Divider ignored -> this.divider(pass, x, y, width);
            case DataDrivenScreenUi.Text text -> this.formText(pass, text, x, y, width, true);
            case DataDrivenScreenUi.Scroll scroll -> this.scrollView(pass, scroll, x, y, width);
            case DataDrivenScreenUi.Row row -> this.row(pass, row, x, y, width);
            case DataDrivenScreenUi.Button button -> this.verticalButton(pass, button, x, y, width);
            case DataDrivenScreenUi.Image image -> this.image(pass, image, x, y, width);
            case DataDrivenScreenUi.Toggle toggle -> this.toggle(pass, toggle, x, y, width);
            case DataDrivenScreenUi.Slider slider -> this.slider(pass, slider, x, y, width);
            case DataDrivenScreenUi.Dropdown dropdown -> this.dropdown(pass, dropdown, x, y, width);
            case DataDrivenScreenUi.TextField textField -> this.textField(pass, textField, x, y, width);
        };
    }

    /// Splits multiline text into paragraphs, each wrapped on its own.
    private float formText(final Pass pass, final DataDrivenScreenUi.Text element, final float x, final float y, final float width, final boolean multiline) {
        final BedrockDataDrivenStyle style = this.style(element.styleId());
        final BedrockDataDrivenText.Face face = element.header() ? BedrockDataDrivenText.Face.HEADER : BedrockDataDrivenText.Face.BODY;
        final float[] padding = style.textPadding();
        final float inner = Math.max(1, width - padding[1] - padding[3]);
        float top = y + style.textMarginTop();
        final BedrockDataDrivenText.Formatted formatted = BedrockDataDrivenText.format(element.text());
        final List<BedrockDataDrivenText.Formatted> paragraphs = new ArrayList<>();
        if (multiline) {
            int start = 0;
            final String text = formatted.text();
            while (true) {
                final int end = text.indexOf('\n', start);
                paragraphs.add(formatted.sub(start, end < 0 ? text.length() : end));
                if (end < 0) {
                    break;
                }
                start = end + 1;
            }
        } else {
            paragraphs.add(formatted);
        }
        for (int index = 0; index < paragraphs.size(); index++) {
            if (index > 0) {
                top += BedrockDataDrivenStyle.PARAGRAPH_SPACING; // One pixel between paragraphs.
            }
            for (final BedrockDataDrivenText.Formatted line : this.text.wrap(face, paragraphs.get(index), inner)) {
                if (!pass.measure()) {
                    this.text.draw(pass.graphics(), face, line, x + padding[3], top, style.textColor(), style.textShadow());
                }
                top += face.lineHeight;
            }
        }
        return top + style.textMarginBottom() - y;
    }

    private float divider(final Pass pass, final float x, final float y, final float width) {
        final BedrockDataDrivenStyle style = this.style();
        final float top = y + style.dividerMarginTop();
        if (!pass.measure()) {
            fill(pass.graphics(), x, top, x + width, top + style.dividerTopWidth(), style.dividerTopColor());
            final float bottom = top + style.dividerHeight();
            fill(pass.graphics(), x, bottom - style.dividerBottomWidth(), x + width, bottom, style.dividerBottomColor());
        }
        return style.dividerMarginTop() + style.dividerHeight() + style.dividerMarginBottom();
    }

    private float scrollView(final Pass pass, final DataDrivenScreenUi.Scroll scroll, final float x, final float y, final float width) {
        final float content = this.column(new Pass(null, pass.mouseX(), pass.mouseY(), null), scroll.children(), 0, 0, width) + BedrockDataDrivenStyle.SCROLL_PADDING_BOTTOM;
        if (pass.measure()) {
            return content;
        }
        final float visible = Math.max(0, content - this.scrollShrink);
        this.scrollMaximum = content - visible;
        this.scroll = Math.clamp(this.scroll, 0, this.scrollMaximum);
        final Box box = new Box(x, y, width, visible);
        final GuiGraphicsExtractor graphics = pass.graphics();
        graphics.enableScissor(Math.round(x), Math.round(y), Math.round(x + width), Math.round(y + visible));
        try {
            this.column(new Pass(graphics, pass.mouseX(), pass.mouseY(), box), scroll.children(), x, y - this.scroll, width);
        } finally {
            graphics.disableScissor();
        }
        if (this.scrollMaximum > 0) {
            this.scrollbar(graphics, x + width, y, visible, content);
        }
        return visible;
    }

    private void scrollbar(final GuiGraphicsExtractor graphics, final float right, final float top, final float visible, final float content) {
        final float scale = this.minecraft.getWindow().getGuiScale();
        final float margin = 4;
        final float railX = right - 2 - 2 - 2;
        final float railTop = top + margin;
        final float railHeight = visible - 2 * margin;
        if (railHeight <= 0) {
            return;
        }
        fill(graphics, railX, railTop, railX + 2, railTop + railHeight, BedrockDataDrivenStyle.SCROLL_RAIL);
        // The thumb size is computed in screen pixels.
        final float screenRail = visible * scale;
        final float offset = margin * scale;
        final float thumbScreen = Math.max(screenRail > 52 ? 40 : 16, screenRail / (content * scale) * screenRail - 2 * offset);
        final float thumb = Math.min(railHeight, thumbScreen / scale);
        final float thumbTop = railTop + Math.max(0, this.scroll / this.scrollMaximum * (railHeight - thumb));
        final float thumbX = railX + 1 - 3;
        fill(graphics, thumbX, thumbTop, thumbX + 6, thumbTop + thumb, 0xFF000000);
        fill(graphics, thumbX + 1, thumbTop + 1, thumbX + 5, thumbTop + thumb - 1, BedrockDataDrivenStyle.SCROLL_THUMB);
        fill(graphics, thumbX + 1, thumbTop + thumb - 3, thumbX + 5, thumbTop + thumb - 1, 0xFF58585A);
        specular(graphics, thumbX + 1, thumbTop + 1, 4, Math.max(0, thumb - 4), 0x99FFFFFF, 0x66FFFFFF);
        fill(graphics, thumbX, thumbTop + thumb, thumbX + 6, thumbTop + thumb + 1, 0x33000000);
    }

    private float verticalButton(final Pass pass, final DataDrivenScreenUi.Button button, final float x, final float y, final float width) {
        final float[] padding = this.style().buttonPadding();
        if (!pass.measure()) {
            this.button(pass, button, x + padding[3], y + padding[0], width - padding[1] - padding[3]);
        }
        return padding[0] + BedrockDataDrivenStyle.BUTTON_HEIGHT + padding[2];
    }

    /// Splits the width between the children: free space is shared equally, a shortfall is taken
    /// from each child in proportion to its basis.
    private float row(final Pass pass, final DataDrivenScreenUi.Row row, final float x, final float y, final float width) {
        final BedrockDataDrivenStyle style = this.style();
        final List<DataDrivenScreenUi.Element> children = row.children();
        if (children.isEmpty()) {
            return 0;
        }
        final float[] basis = new float[children.size()];
        float total = 0;
        for (int index = 0; index < children.size(); index++) {
            final float left = index == 0 ? 0 : style.buttonPaddingBetween();
            final float right = index == children.size() - 1 ? 0 : style.buttonPaddingBetween();
            basis[index] = left + right + (children.get(index) instanceof DataDrivenScreenUi.Button button ? this.buttonContentWidth(button) : 0);
            total += basis[index];
        }
        final float free = width - total;
        float height = 0;
        float pen = x;
        for (int index = 0; index < children.size(); index++) {
            final float size = Math.max(0, free >= 0
                    ? basis[index] + free / children.size()
                    : basis[index] + free * basis[index] / total);
            final float left = index == 0 ? 0 : style.buttonPaddingBetween();
            final float right = index == children.size() - 1 ? 0 : style.buttonPaddingBetween();
            final DataDrivenScreenUi.Element child = children.get(index);
            final float childHeight;
            if (child instanceof DataDrivenScreenUi.Button button) {
                if (!pass.measure()) {
                    this.button(pass, button, pen + left, y + style.buttonPadding()[0], size - left - right);
                }
                childHeight = style.buttonPadding()[0] + BedrockDataDrivenStyle.BUTTON_HEIGHT + style.buttonPadding()[2];
            } else {
                childHeight = this.element(pass, child, pen, y, size);
            }
            height = Math.max(height, childHeight);
            pen += size;
        }
        return height;
    }

    private float buttonContentWidth(final DataDrivenScreenUi.Button button) {
        final float label = this.text.width(BedrockDataDrivenText.Face.LABEL, button.label());
        final float image = this.buttonImage(button) == null ? 0 : BedrockDataDrivenStyle.BUTTON_IMAGE + (label > 0 ? BedrockDataDrivenStyle.BUTTON_IMAGE_GAP : 0);
        return 22 + image + label;
    }

    private void button(final Pass pass, final DataDrivenScreenUi.Button button, final float x, final float y, final float width) {
        final GuiGraphicsExtractor graphics = pass.graphics();
        final Box box = new Box(x, y, width, BedrockDataDrivenStyle.BUTTON_HEIGHT);
        final boolean enabled = !button.disabled() && button.action() != null;
        final boolean hovered = enabled && pass.hovered(box);
        final boolean down = enabled && this.pressed != null && this.pressed.box().equals(box) && hovered;
        this.secondaryBox(graphics, x, y, width, BedrockDataDrivenStyle.BUTTON_FACE, hovered || down, down, !button.disabled());
        final float faceTop = y + 1 + (down ? 2 : 0);
        final OreUiImages.Texture image = this.buttonImage(button);
        final float inner = width - 2 - 20;
        final float imageWidth = image == null ? 0 : BedrockDataDrivenStyle.BUTTON_IMAGE + (button.label().isEmpty() ? 0 : BedrockDataDrivenStyle.BUTTON_IMAGE_GAP);
        final String label = this.text.ellipsize(BedrockDataDrivenText.Face.LABEL, button.label(), Math.max(0, inner - imageWidth));
        final float group = imageWidth + this.text.width(BedrockDataDrivenText.Face.LABEL, label);
        float pen = x + 1 + 10 + Math.max(0, (inner - group) / 2);
        if (image != null) {
            final float top = faceTop + 4;
            OreUiImages.image(graphics, image, pen, top, pen + BedrockDataDrivenStyle.BUTTON_IMAGE, top + BedrockDataDrivenStyle.BUTTON_IMAGE, -1);
            pen += imageWidth;
        }
        this.text.draw(graphics, BedrockDataDrivenText.Face.LABEL, label, pen,
                faceTop + (BedrockDataDrivenStyle.BUTTON_FACE - BedrockDataDrivenText.Face.LABEL.lineHeight) / 2, BedrockDataDrivenStyle.SECONDARY_TEXT, 0);
        if (enabled) {
            final DataDrivenScreenUi.Binding binding = button.action();
            this.hits.add(new Hit(box, pass.clip(), () -> this.press(binding, button.closes())));
        }
        if (hovered && !button.tooltip().isEmpty()) {
            graphics.setTooltipForNextFrame(this.font, Component.literal(button.tooltip()), pass.mouseX(), pass.mouseY());
        }
    }

    private OreUiImages.Texture buttonImage(final DataDrivenScreenUi.Button button) {
        if (button.imagePack().isEmpty() || !BedrockDataDrivenStyle.packImage(button.imageSrc(), button.imagePack())) {
            return null;
        }
        return this.packTexture(button.imageSrc());
    }

    private OreUiImages.Texture packTexture(final String path) {
        try {
            final int dot = path.lastIndexOf('.');
            final String texture = dot > path.lastIndexOf('/') ? path.substring(0, dot) : path;
            final NativeUiImages.Image image = this.packImages.image(JsonUiProgram.textureId(texture));
            return image == null ? null : new OreUiImages.Texture(image.id(), image.width(), image.height());
        } catch (RuntimeException missing) {
            return null;
        }
    }

    /// A bordered button face with a shadow beneath it that disappears while pressed.
    private void secondaryBox(final GuiGraphicsExtractor graphics, final float x, final float y, final float width, final float face,
                              final boolean hovered, final boolean down, final boolean specular) {
        final float top = y + (down ? 2 : 0);
        final float height = face + 2 + (down ? 0 : 2);
        fill(graphics, x, top, x + width, top + height, BedrockDataDrivenStyle.SECONDARY_BORDER);
        fill(graphics, x + 1, top + 1, x + width - 1, top + height - 1, BedrockDataDrivenStyle.SECONDARY_SHADOW);
        fill(graphics, x + 1, top + 1, x + width - 1, top + 1 + face, hovered ? BedrockDataDrivenStyle.SECONDARY_HOVERED : BedrockDataDrivenStyle.SECONDARY);
        if (specular) {
            specular(graphics, x + 1, top + 1, width - 2, face,
                    hovered ? BedrockDataDrivenStyle.SECONDARY_SPECULAR_TOP_HOVERED : BedrockDataDrivenStyle.SECONDARY_SPECULAR_TOP, hovered ? BedrockDataDrivenStyle.SECONDARY_SPECULAR_BOTTOM_HOVERED : BedrockDataDrivenStyle.SECONDARY_SPECULAR_BOTTOM);
        }
    }

    private float image(final Pass pass, final DataDrivenScreenUi.Image image, final float x, final float y, final float width) {
        final float[] padding = this.style().imagePadding();
        final float available = Math.max(0, width - padding[1] - padding[3]);
        final OreUiImages.Texture texture = BedrockDataDrivenStyle.packImage(image.src(), image.pack()) ? this.packTexture(image.src()) : null;
        if (texture == null || texture.width() <= 0) {
            return padding[0] + padding[2];
        }
        // A width in (0, 1] is a fraction of the available width; anything else fills it.
        final float drawn = available * (image.width() > 0 && image.width() <= 1 ? (float) image.width() : 1);
        final float height = drawn * texture.height() / texture.width();
        if (!pass.measure()) {
            final Box box = new Box(x + padding[3] + (available - drawn) / 2, y + padding[0], drawn, height);
            OreUiImages.image(pass.graphics(), texture, box.x(), box.y(), box.x() + box.width(), box.y() + box.height(), -1);
            // A clickable image submits its binding.
            if (image.clickable() && image.action() != null) {
                final DataDrivenScreenUi.Binding binding = image.action();
                this.hits.add(new Hit(box, pass.clip(), () -> this.press(binding, false)));
            }
            if (pass.hovered(box) && !image.tooltip().isEmpty()) {
                pass.graphics().setTooltipForNextFrame(this.font, Component.literal(image.tooltip()), pass.mouseX(), pass.mouseY());
            }
        }
        return padding[0] + height + padding[2];
    }

    /// Draws a wrapped label, then a wrapped description, and returns their height.
    private float labels(final Pass pass, final String label, final String description, final float x, final float y, final float width, final boolean disabled) {
        float top = y;
        if (!label.isEmpty()) {
            for (final BedrockDataDrivenText.Formatted line : this.text.wrap(BedrockDataDrivenText.Face.LABEL, BedrockDataDrivenText.Formatted.plain(label), width)) {
                if (!pass.measure()) {
                    this.text.draw(pass.graphics(), BedrockDataDrivenText.Face.LABEL, line, x, top,
                            disabled ? BedrockDataDrivenStyle.DIMMER : BedrockDataDrivenStyle.NEUTRAL_TEXT, 0);
                }
                top += BedrockDataDrivenText.Face.LABEL.lineHeight;
            }
        }
        if (!description.isEmpty()) {
            for (final BedrockDataDrivenText.Formatted line : this.text.wrap(BedrockDataDrivenText.Face.DESCRIPTION, BedrockDataDrivenText.Formatted.plain(description), width)) {
                if (!pass.measure()) {
                    this.text.draw(pass.graphics(), BedrockDataDrivenText.Face.DESCRIPTION, line, x, top, BedrockDataDrivenStyle.DIMMER, 0);
                }
                top += BedrockDataDrivenText.Face.DESCRIPTION.lineHeight;
            }
        }
        return top - y;
    }

    private void rowPanel(final Pass pass, final float x, final float y, final float width, final float height) {
        if (!pass.measure()) {
            fill(pass.graphics(), x, y, x + width, y + height, BedrockDataDrivenStyle.NEUTRAL);
        }
    }

    private float toggle(final Pass pass, final DataDrivenScreenUi.Toggle toggle, final float x, final float y, final float width) {
        final float inner = width - 24;
        final boolean labeled = !toggle.label().isEmpty() || !toggle.description().isEmpty();
        final float labelWidth = Math.max(1, inner - BedrockDataDrivenStyle.SWITCH_WIDTH - (labeled ? BedrockDataDrivenStyle.SWITCH_LABEL_RESERVE : 0));
        final float labels = this.labels(new Pass(null, 0, 0, null), toggle.label(), toggle.description(), 0, 0, labelWidth, toggle.disabled());
        final float content = Math.max(BedrockDataDrivenStyle.SWITCH_ROW_MIN_HEIGHT, labels);
        final float height = 12 + content;
        if (pass.measure()) {
            return height;
        }
        final GuiGraphicsExtractor graphics = pass.graphics();
        final Box row = new Box(x, y, width, height);
        this.rowPanel(pass, x, y, width, height);
        final float contentTop = y + 6;
        this.labels(pass, toggle.label(), toggle.description(), x + 12,
                contentTop + (content - labels) / 2, labelWidth, toggle.disabled());
        final boolean value = Boolean.TRUE.equals(this.state.value(toggle.binding(), toggle.value()));
        final boolean enabled = !toggle.disabled() && toggle.binding() != null;
        final boolean hovered = enabled && pass.hovered(row);
        final float trackX = x + width - 12 - BedrockDataDrivenStyle.SWITCH_WIDTH + 1;
        final float trackY = contentTop + (content - BedrockDataDrivenStyle.SWITCH_TRACK_HEIGHT) / 2;
        this.switchTrack(graphics, trackX, trackY, value, toggle.disabled(), hovered, toggle.binding());
        if (enabled) {
            final DataDrivenScreenUi.Binding binding = toggle.binding();
            this.hits.add(new Hit(row, pass.clip(), () -> {
                this.switchChanges.put(binding, Util.getMillis());
                this.set(binding, !value);
            }));
        }
        return height;
    }

    private void switchTrack(final GuiGraphicsExtractor graphics, final float x, final float y, final boolean value,
                             final boolean disabled, final boolean hovered, final DataDrivenScreenUi.Binding binding) {
        final float width = BedrockDataDrivenStyle.SWITCH_WIDTH;
        final float height = BedrockDataDrivenStyle.SWITCH_TRACK_HEIGHT;
        fill(graphics, x, y, x + width, y + height, disabled ? BedrockDataDrivenStyle.NEUTRAL50_BORDER_DISABLED : BedrockDataDrivenStyle.NEUTRAL50_BORDER);
        final float innerX = x + 1;
        final float innerY = y + 1;
        final float half = 14;
        final float innerHeight = 12;
        fill(graphics, innerX, innerY, innerX + half, innerY + innerHeight, BedrockDataDrivenStyle.PRIMARY);
        fill(graphics, innerX + half, innerY, innerX + 2 * half, innerY + innerHeight, BedrockDataDrivenStyle.NEUTRAL50);
        if (!disabled) {
            fill(graphics, innerX, innerY, innerX + half, innerY + 1, BedrockDataDrivenStyle.PRIMARY_SPECULAR_TOP);
            fill(graphics, innerX, innerY, innerX + 1, innerY + innerHeight, BedrockDataDrivenStyle.PRIMARY_SPECULAR_TOP);
        }
        final OreUiImages.Texture on = this.images.named(BedrockDataDrivenStyle.SWITCH_ON_IMAGE);
        final float barX = innerX + half / 2 - 0.5F;
        final float barY = innerY + 3;
        OreUiImages.image(graphics, on, barX, barY, barX + 1, barY + 6, disabled ? 0xFF666666 : -1);
        final OreUiImages.Texture off = this.images.named(BedrockDataDrivenStyle.SWITCH_OFF_IMAGE);
        final float ringX = innerX + half + 4;
        final float ringY = innerY + 3;
        OreUiImages.image(graphics, off, ringX, ringY, ringX + 6, ringY + 6, disabled ? 0xFF666666 : -1);
        final float[] frame = switchFrame(value, this.switchChanges.getOrDefault(binding, 0L), Util.getMillis());
        final float thumbX = innerX + frame[0];
        final float thumbWidth = frame[1];
        final float thumbY = y + height - BedrockDataDrivenStyle.SWITCH_THUMB;
        fill(graphics, thumbX, thumbY, thumbX + thumbWidth, thumbY + BedrockDataDrivenStyle.SWITCH_THUMB, BedrockDataDrivenStyle.SECONDARY_BORDER);
        final float faceHeight = 12;
        fill(graphics, thumbX + 1, thumbY + 1, thumbX + thumbWidth - 1, thumbY + 1 + faceHeight,
                hovered ? BedrockDataDrivenStyle.SECONDARY_HOVERED : BedrockDataDrivenStyle.SECONDARY);
        fill(graphics, thumbX + 1, thumbY + 1 + faceHeight, thumbX + thumbWidth - 1, thumbY + BedrockDataDrivenStyle.SWITCH_THUMB - 1, BedrockDataDrivenStyle.SECONDARY_SHADOW);
        if (!disabled) {
            specular(graphics, thumbX + 1, thumbY + 1, thumbWidth - 2, faceHeight,
                    hovered ? BedrockDataDrivenStyle.SECONDARY_SPECULAR_TOP_HOVERED : BedrockDataDrivenStyle.SECONDARY_SPECULAR_TOP, hovered ? BedrockDataDrivenStyle.SECONDARY_SPECULAR_BOTTOM_HOVERED : BedrockDataDrivenStyle.SECONDARY_SPECULAR_BOTTOM);
        }
    }

    /// The thumb `[left, width]` relative to the inner track. It slides over four frames and holds at
    /// the rest position once the animation is over.
    static float[] switchFrame(final boolean on, final long changed, final long now) {
        final float inner = 28;
        final float thumb = BedrockDataDrivenStyle.SWITCH_THUMB;
        final long elapsed = now - changed;
        final float[] steps = {0, 3, 14, 13};
        final float[] widths = {16, 20, 16, 16};
        final float width;
        final float left;
        if (changed <= 0 || elapsed < 0 || elapsed >= SWITCH_ANIMATION) {
            width = thumb;
            left = on ? 13 : -1;
        } else {
            final int step = (int) (elapsed * steps.length / SWITCH_ANIMATION);
            width = widths[step];
            left = on ? steps[step] : inner - steps[step] - width;
        }
        return new float[]{left, width};
    }

    private float slider(final Pass pass, final DataDrivenScreenUi.Slider slider, final float x, final float y, final float width) {
        final float inner = width - 24;
        final double value = this.sliderValue(slider);
        final String valueText = BedrockDataDrivenStyle.sliderText(value, slider.fixedFormatDigits());
        final float valueWidth = this.text.width(BedrockDataDrivenText.Face.LABEL, valueText);
        final Pass measure = new Pass(null, 0, 0, null);
        final float title = slider.label().isEmpty() ? BedrockDataDrivenText.Face.LABEL.lineHeight : this.labels(measure, slider.label(), "", 0, 0, Math.max(1, inner - valueWidth), slider.disabled());
        final float description = this.labels(measure, "", slider.description(), 0, 0, inner, slider.disabled());
        final float height = 12 + title + description + BedrockDataDrivenStyle.SLIDER_GAP + BedrockDataDrivenStyle.SLIDER_BOX;
        if (pass.measure()) {
            return height;
        }
        final GuiGraphicsExtractor graphics = pass.graphics();
        this.rowPanel(pass, x, y, width, height);
        final float left = x + 12;
        final float top = y + 6;
        this.labels(pass, slider.label(), "", left, top, Math.max(1, inner - valueWidth), slider.disabled());
        this.text.draw(graphics, BedrockDataDrivenText.Face.LABEL, valueText, left + inner - valueWidth, top,
                slider.disabled() ? BedrockDataDrivenStyle.DIMMER : BedrockDataDrivenStyle.NEUTRAL_TEXT, 0);
        this.labels(pass, "", slider.description(), left, top + title, inner, slider.disabled());
        final Box box = new Box(left + BedrockDataDrivenStyle.SLIDER_INSET, top + title + description + BedrockDataDrivenStyle.SLIDER_GAP, inner - 16, BedrockDataDrivenStyle.SLIDER_BOX);
        final int stops = BedrockDataDrivenStyle.stops(slider.min(), slider.max(), slider.step());
        final int stop = BedrockDataDrivenStyle.nearestStop(value, slider.min(), slider.step(), stops);
        final float fraction = stops > 1 ? (float) stop / (stops - 1) : 0;
        // The track runs past the thumb's range by half a thumb on each side.
        final float trackX = box.x() - 8;
        final float trackWidth = box.width() + 16;
        final float trackY = box.y() + (box.height() - BedrockDataDrivenStyle.SLIDER_TRACK) / 2;
        final int border = slider.disabled() ? BedrockDataDrivenStyle.NEUTRAL50_BORDER_DISABLED : BedrockDataDrivenStyle.NEUTRAL50_BORDER;
        fill(graphics, trackX, trackY, trackX + trackWidth, trackY + BedrockDataDrivenStyle.SLIDER_TRACK, border);
        fill(graphics, trackX + 1, trackY + 1, trackX + trackWidth - 1, trackY + BedrockDataDrivenStyle.SLIDER_TRACK - 1, BedrockDataDrivenStyle.NEUTRAL50);
        // The filled part is the track redrawn under a scissor up to the selected stop.
        final float clip = trackX + trackWidth * fraction;
        if (clip > trackX) {
            graphics.enableScissor(Math.round(trackX), Math.round(trackY), Math.round(clip), Math.round(trackY + BedrockDataDrivenStyle.SLIDER_TRACK));
            fill(graphics, trackX, trackY, trackX + trackWidth, trackY + BedrockDataDrivenStyle.SLIDER_TRACK, BedrockDataDrivenStyle.NEUTRAL50_BORDER);
            fill(graphics, trackX + 1, trackY + 1, trackX + trackWidth - 1, trackY + BedrockDataDrivenStyle.SLIDER_TRACK - 1, BedrockDataDrivenStyle.PRIMARY);
            specular(graphics, trackX + 1, trackY + 1, trackWidth - 2, 4, BedrockDataDrivenStyle.PRIMARY_SPECULAR_TOP, BedrockDataDrivenStyle.PRIMARY_SPECULAR_BOTTOM);
            graphics.disableScissor();
        }
        final boolean enabled = !slider.disabled() && slider.binding() != null && stops > 1;
        final boolean active = enabled && (pass.hovered(box)
                || this.dragging != null && Objects.equals(this.dragging.slider().binding(), slider.binding()));
        final float thumbX = box.x() + box.width() * fraction - 8;
        fill(graphics, thumbX, box.y(), thumbX + BedrockDataDrivenStyle.SLIDER_THUMB, box.y() + BedrockDataDrivenStyle.SLIDER_THUMB, BedrockDataDrivenStyle.SECONDARY_BORDER);
        final float face = 12;
        fill(graphics, thumbX + 1, box.y() + 1, thumbX + BedrockDataDrivenStyle.SLIDER_THUMB - 1, box.y() + 1 + face, active ? BedrockDataDrivenStyle.SECONDARY_HOVERED : BedrockDataDrivenStyle.SECONDARY);
        fill(graphics, thumbX + 1, box.y() + 1 + face, thumbX + BedrockDataDrivenStyle.SLIDER_THUMB - 1, box.y() + BedrockDataDrivenStyle.SLIDER_THUMB - 1, BedrockDataDrivenStyle.SECONDARY_SHADOW);
        specular(graphics, thumbX + 1, box.y() + 1, 14, face,
                active ? BedrockDataDrivenStyle.SECONDARY_SPECULAR_TOP_HOVERED : BedrockDataDrivenStyle.SECONDARY_SPECULAR_TOP, active ? BedrockDataDrivenStyle.SECONDARY_SPECULAR_BOTTOM_HOVERED : BedrockDataDrivenStyle.SECONDARY_SPECULAR_BOTTOM);
        if (enabled) {
            final Box target = new Box(trackX, box.y(), trackWidth, box.height());
            this.hits.add(new Hit(target, pass.clip(), () -> this.dragging = new Slider(slider, box)));
            if (this.dragging != null && this.dragging.slider().binding().equals(slider.binding())) {
                this.dragging = new Slider(slider, box);
            }
        }
        return height;
    }

    /// The live value, falling back to the declared one.
    private double sliderValue(final DataDrivenScreenUi.Slider slider) {
        return this.state.value(slider.binding(), slider.value()) instanceof Number number ? number.doubleValue() : slider.value();
    }

    private void drag(final double mouseX) {
        if (this.dragging == null) {
            return;
        }
        final DataDrivenScreenUi.Slider slider = this.dragging.slider();
        final Box box = this.dragging.box();
        final int stops = BedrockDataDrivenStyle.stops(slider.min(), slider.max(), slider.step());
        if (stops < 2 || box.width() <= 0) {
            return;
        }
        final double fraction = Math.clamp((mouseX - box.x()) / box.width(), 0, 1);
        final double step = slider.step() == 0 ? 1 : slider.step();
        final double value = slider.min() + Math.round(fraction * (stops - 1)) * step;
        if (value != this.sliderValue(slider)) {
            this.set(slider.binding(), value);
        }
    }

    private float dropdown(final Pass pass, final DataDrivenScreenUi.Dropdown dropdown, final float x, final float y, final float width) {
        final float inner = width - 24;
        final float labels = this.labels(new Pass(null, 0, 0, null), dropdown.label(), dropdown.description(), 0, 0, inner, dropdown.disabled());
        final float height = 12 + labels + BedrockDataDrivenStyle.DROPDOWN_GAP + BedrockDataDrivenStyle.DROPDOWN_HEIGHT;
        if (pass.measure()) {
            return height;
        }
        final GuiGraphicsExtractor graphics = pass.graphics();
        this.rowPanel(pass, x, y, width, height);
        final float left = x + 12;
        final float top = y + 6;
        this.labels(pass, dropdown.label(), dropdown.description(), left, top, inner, dropdown.disabled());
        final Box control = new Box(left, top + labels + BedrockDataDrivenStyle.DROPDOWN_GAP, inner, BedrockDataDrivenStyle.DROPDOWN_HEIGHT);
        final boolean enabled = !dropdown.disabled() && dropdown.binding() != null && !dropdown.options().isEmpty();
        final boolean hovered = enabled && pass.hovered(control);
        this.secondaryBox(graphics, control.x(), control.y(), control.width(), BedrockDataDrivenStyle.DROPDOWN_FACE, hovered, false, !dropdown.disabled());
        final double value = this.state.value(dropdown.binding(), dropdown.value()) instanceof Number number ? number.doubleValue() : dropdown.value();
        final String selected = dropdown.options().stream().filter(option -> option.value() == value)
                .map(DataDrivenScreenUi.Option::label).findFirst().orElse("");
        final float chevronBox = 12;
        final float faceTop = control.y() + 1;
        final float labelWidth = control.width() - 2 - 16 - chevronBox;
        this.text.draw(graphics, BedrockDataDrivenText.Face.LABEL, this.text.ellipsize(BedrockDataDrivenText.Face.LABEL, selected, Math.max(0, labelWidth)),
                control.x() + 1 + 8,
                faceTop + (BedrockDataDrivenStyle.DROPDOWN_FACE - BedrockDataDrivenText.Face.LABEL.lineHeight) / 2, BedrockDataDrivenStyle.SECONDARY_TEXT, 0);
        // The chevron points down whether or not the list is open.
        final float chevronX = control.x() + control.width() - 1 - 8 - chevronBox + 2.5F;
        final float chevronY = faceTop + 4.5F + 2 + 4;
        OreUiImages.image(graphics, this.images.named(BedrockDataDrivenStyle.CHEVRON_IMAGE), chevronX, chevronY,
                chevronX + 7, chevronY + 4, 0xFF1E1E1F);
        if (enabled) {
            final DataDrivenScreenUi.Binding binding = dropdown.binding();
            this.hits.add(new Hit(control, pass.clip(), () -> {
                this.open = binding.equals(this.open) ? null : binding;
                this.openBox = control;
            }));
            if (binding.equals(this.open)) {
                this.openBox = control;
            }
        }
        return height;
    }

    private void openDropdown(final Pass pass) {
        final DataDrivenScreenUi.Dropdown dropdown = this.state.form().controls().stream()
                .filter(DataDrivenScreenUi.Dropdown.class::isInstance).map(DataDrivenScreenUi.Dropdown.class::cast)
                .filter(candidate -> this.open.equals(candidate.binding()) && !candidate.disabled()).findFirst().orElse(null);
        if (dropdown == null || this.openBox == null) {
            this.open = null;
            return;
        }
        final GuiGraphicsExtractor graphics = pass.graphics();
        final double value = this.state.value(dropdown.binding(), dropdown.value()) instanceof Number number ? number.doubleValue() : dropdown.value();
        final float item = BedrockDataDrivenStyle.DROPDOWN_ITEM;
        final float listHeight = Math.min(BedrockDataDrivenStyle.DROPDOWN_LIST_MAXIMUM, item * dropdown.options().size() + 3);
        final float x = this.openBox.x();
        final float width = this.openBox.width();
        // Shifted up when it would overrun the screen.
        final float top = Math.max(0, Math.min(this.openBox.y() - 1, this.height - listHeight));
        this.hits.clear();
        // A higher layer so it draws above every other control.
        graphics.nextStratum();
        fill(graphics, x, top, x + width, top + listHeight, 0xFF1E1E1F);
        graphics.enableScissor(Math.round(x + 1), Math.round(top + 1), Math.round(x + width - 1), Math.round(top + listHeight - 1));
        try {
            for (int index = 0; index < dropdown.options().size(); index++) {
                final DataDrivenScreenUi.Option option = dropdown.options().get(index);
                final Box box = new Box(x + 1, top + 1 + item * index, width - 2, item);
                if (box.y() > top + listHeight) {
                    break;
                }
                final boolean hovered = pass.hovered(box);
                fill(graphics, box.x(), box.y(), box.x() + box.width(), box.y() + box.height(), 0xFF8C8D90);
                fill(graphics, box.x() + 1, box.y() + 1, box.x() + box.width() - 1, box.y() + box.height(),
                        hovered ? BedrockDataDrivenStyle.NEUTRAL60_HOVERED : BedrockDataDrivenStyle.NEUTRAL60);
                final float checkWidth = 8;
                final float labelX = box.x() + 1 + 8;
                this.text.draw(graphics, BedrockDataDrivenText.Face.LABEL, this.text.ellipsize(BedrockDataDrivenText.Face.LABEL, option.label(),
                        box.width() - 2 - 16 - checkWidth),
                        labelX, box.y() + (item - BedrockDataDrivenText.Face.LABEL.lineHeight) / 2, 0xFFFFFFFF, 0);
                if (option.value() == value) {
                    final float checkX = box.x() + box.width() - 1 - 8 - 8;
                    final float checkY = box.y() + item / 2 - 3;
                    OreUiImages.image(graphics, this.images.named(BedrockDataDrivenStyle.CHECK_IMAGE), checkX, checkY, checkX + 8, checkY + 6, -1);
                }
                final DataDrivenScreenUi.Binding binding = dropdown.binding();
                this.hits.add(new Hit(box, new Box(x, top, width, listHeight), () -> {
                    this.open = null;
                    this.set(binding, option.value());
                }));
            }
        } finally {
            graphics.disableScissor();
        }
        fill(graphics, x + 1, top + listHeight - 2, x + width - 1, top + listHeight - 1, 0xFF8C8D90);
        // A click that reaches no option closes the list.
        this.hits.addFirst(new Hit(new Box(0, 0, this.width, this.height), null, () -> this.open = null));
    }

    private float textField(final Pass pass, final DataDrivenScreenUi.TextField field, final float x, final float y, final float width) {
        final float inner = width - 24;
        final Pass measure = new Pass(null, 0, 0, null);
        final float label = this.labels(measure, field.label(), "", 0, 0, inner, field.disabled());
        final float description = this.labels(measure, "", field.description(), 0, 0, inner, field.disabled());
        final float height = 12 + label + BedrockDataDrivenStyle.FIELD_GAP + BedrockDataDrivenStyle.FIELD_HEIGHT + BedrockDataDrivenStyle.FIELD_GAP + description;
        if (pass.measure()) {
            return height;
        }
        final GuiGraphicsExtractor graphics = pass.graphics();
        this.rowPanel(pass, x, y, width, height);
        final float left = x + 12;
        final float top = y + 6;
        this.labels(pass, field.label(), "", left, top, inner, field.disabled());
        final Box input = new Box(left, top + label + BedrockDataDrivenStyle.FIELD_GAP, inner, BedrockDataDrivenStyle.FIELD_HEIGHT);
        OreUiImages.borderImage(graphics, this.images.named(field.disabled() ? BedrockDataDrivenStyle.FIELD_DISABLED_IMAGE : BedrockDataDrivenStyle.FIELD_IMAGE),
                input.x(), input.y(), input.width(), input.height(), BedrockDataDrivenStyle.FIELD_SLICE,
                BedrockDataDrivenStyle.FIELD_BORDER, false, -1);
        this.labels(pass, "", field.description(), left, input.y() + input.height() + BedrockDataDrivenStyle.FIELD_GAP, inner, field.disabled());
        final EditBox box = field.binding() == null ? null : this.fields.get(field.binding());
        if (box != null) {
            // Centres the single text line inside the field's padded box.
            final float[] padding = BedrockDataDrivenStyle.FIELD_PADDING;
            box.setX(Math.round(input.x() + padding[3]));
            box.setY(Math.round(input.y() + padding[0]
                    + (BedrockDataDrivenText.Face.INPUT.lineHeight - this.font.lineHeight) / 2.0f));
            box.setWidth(Math.max(1, Math.round(input.width() - padding[1] - padding[3])));
            box.setHeight(this.font.lineHeight);
            box.setTextColor(field.disabled() ? BedrockDataDrivenStyle.INPUT_DISABLED : BedrockDataDrivenStyle.INPUT_TEXT);
            box.setTextShadow(false);
            box.extractRenderState(graphics, pass.mouseX(), pass.mouseY(), 0);
            if (!field.disabled()) {
                this.hits.add(new Hit(input, pass.clip(), () -> this.setFocused(box)));
            }
        }
        return height;
    }

    private static void fill(final GuiGraphicsExtractor graphics, final float x0, final float y0, final float x1, final float y1, final int color) {
        // A fully transparent colour draws nothing.
        if (color >>> 24 == 0) {
            return;
        }
        final int left = Math.round(x0);
        final int top = Math.round(y0);
        final int right = Math.round(x1);
        final int bottom = Math.round(y1);
        if (left < right && top < bottom) {
            graphics.fill(left, top, right, bottom, color);
        }
    }

    /// Top and left sides take the light colour, right and bottom sides the dark one, each one
    /// pixel thick.
    private static void specular(
            final GuiGraphicsExtractor graphics,
            final float x,
            final float y,
            final float width,
            final float height,
            final int top,
            final int bottom
    ) {
        fill(graphics, x, y, x + width, y + 1, top);
        fill(graphics, x, y + 1, x + 1, y + height, top);
        fill(graphics, x + 1, y + height - 1, x + width, y + height, bottom);
        fill(graphics, x + width - 1, y + 1, x + width, y + height - 1, bottom);
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        // Only the primary button presses anything.
        if (event.button() != 0) {
            return false;
        }
        for (int index = this.hits.size() - 1; index >= 0; index--) {
            final Hit hit = this.hits.get(index);
            if (!hit.contains(event.x(), event.y())) {
                continue;
            }
            final GuiEventListener previous = this.getFocused();
            this.pressed = hit;
            hit.action().run();
            // A focused input receives the click; otherwise a focus the action left unchanged is dropped.
            if (this.getFocused() instanceof EditBox box) {
                box.mouseClicked(event, doubleClick);
            } else if (previous != null && this.getFocused() == previous) {
                this.setFocused(null);
            }
            this.drag(event.x());
            return true;
        }
        this.setFocused(null);
        return false;
    }

    @Override
    public boolean mouseDragged(final MouseButtonEvent event, final double dragX, final double dragY) {
        if (this.dragging != null) {
            this.drag(event.x());
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(final MouseButtonEvent event) {
        this.dragging = null;
        this.pressed = null;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(final double x, final double y, final double horizontal, final double vertical) {
        this.scroll = Math.clamp(this.scroll - (float) vertical * 18, 0, this.scrollMaximum);
        return true;
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        if (event.key() == InputConstants.KEY_BACKSPACE && !(this.getFocused() instanceof EditBox) && this.state.form().close() != null) {
            this.press(this.state.form().close(), true);
            return true;
        }
        return super.keyPressed(event);
    }
}
