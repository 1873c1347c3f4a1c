// Working replacement of the text library's TextInput: a labelled text field, one line or several.
package com.viaversion.viaversion.libs.mcstructs.dialog.input;

import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;

public final class TextInput implements InputControl {

    private final TextComponent label;
    private int width = 200;
    private boolean labelVisible = true;
    private String initial = "";
    private int maxLength = 32;
    private MultilineOptions multiline;

    public TextInput(final TextComponent label) {
        this.label = label;
    }

    public TextComponent getLabel() {
        return this.label;
    }

    public int getWidth() {
        return this.width;
    }

    public boolean isLabelVisible() {
        return this.labelVisible;
    }

    public void setLabelVisible(final boolean labelVisible) {
        this.labelVisible = labelVisible;
    }

    public String getInitial() {
        return this.initial;
    }

    public void setInitial(final String initial) {
        this.initial = initial;
    }

    public int getMaxLength() {
        return this.maxLength;
    }

    public void setMaxLength(final int maxLength) {
        this.maxLength = maxLength;
    }

    public MultilineOptions getMultiline() {
        return this.multiline;
    }

    public void setMultiline(final MultilineOptions multiline) {
        this.multiline = multiline;
    }

    /** Several lines: at most maxLines (null: any), height in pixels (null: fitted). */
    public record MultilineOptions(Integer maxLines, Integer height) {
    }
}
