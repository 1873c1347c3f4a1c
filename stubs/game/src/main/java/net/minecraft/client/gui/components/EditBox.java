// Stand-in for the game's client class EditBox (plain).
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean editable = true;
    private boolean textShadow = true;
    private int textColor = 0xFFE0E0E0;
    private float alpha = 1.0F;
    private @Nullable Component hint;
    private @Nullable Consumer<String> responder;

    public EditBox(final Font font, final int x, final int y, final int width, final int height, final Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public EditBox(final Font font, final int width, final int height, final Component message) {
        this(font, 0, 0, width, height, message);
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(final String value) {
        this.value = value.length() > this.maxLength ? value.substring(0, this.maxLength) : value;
        if (this.responder != null) this.responder.accept(this.value);
    }

    public void insertText(final String text) {
        this.setValue(this.value + text);
    }

    public void setMaxLength(final int maxLength) {
        this.maxLength = maxLength;
        if (this.value.length() > maxLength) this.setValue(this.value.substring(0, maxLength));
    }

    public void setResponder(final @Nullable Consumer<String> responder) {
        this.responder = responder;
    }

    public void setBordered(final boolean bordered) {
        this.bordered = bordered;
    }

    public void setEditable(final boolean editable) {
        this.editable = editable;
    }

    public void setTextColor(final int color) {
        this.textColor = color;
    }

    public void setAlpha(final float alpha) {
        this.alpha = alpha;
    }

    public void setTextShadow(final boolean shadow) {
        this.textShadow = shadow;
    }

    public void setHint(final Component hint) {
        this.hint = hint;
    }

    public boolean canConsumeInput() {
        return this.visible && this.isFocused() && this.editable;
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        if (!this.canConsumeInput()) return false;
        // Only backspace, always at the end of the text, is handled here; the game's box also
        // moves a cursor, deletes forward and handles selection and clipboard keys.
        if (event.key() == InputConstants.KEY_BACKSPACE && !this.value.isEmpty()) {
            this.setValue(this.value.substring(0, this.value.length() - 1));
            return true;
        }
        return false;
    }

    @Override
    public boolean charTyped(final CharacterEvent event) {
        if (!this.canConsumeInput()) return false;
        // Any code point is appended at the end with no character filter, unlike the game, which
        // drops characters not allowed in chat and inserts at the cursor.
        this.insertText(Character.toString(event.codepoint()));
        return true;
    }

    @Override
    protected void extractWidgetRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        if (this.value.isEmpty() && this.hint != null) graphics.text(this.font, this.hint, this.getX(), this.getY(), this.textColor, this.textShadow);
        else graphics.text(this.font, this.value, this.getX(), this.getY(), this.textColor, this.textShadow);
    }

    @Override
    protected void updateWidgetNarration(final NarrationElementOutput narration) {
    }
}
