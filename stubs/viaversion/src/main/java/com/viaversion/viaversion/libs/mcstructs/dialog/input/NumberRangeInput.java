// Working replacement of the text library's NumberRangeInput: a labelled slider over a range.
package com.viaversion.viaversion.libs.mcstructs.dialog.input;

import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;

public final class NumberRangeInput implements InputControl {

    private final TextComponent label;
    private final Range range;
    private int width = 200;

    public NumberRangeInput(final TextComponent label, final Range range) {
        this.label = label;
        this.range = range;
    }

    public TextComponent getLabel() {
        return this.label;
    }

    public Range getRange() {
        return this.range;
    }

    public int getWidth() {
        return this.width;
    }

    /** From start to end, starting at initial, moving by step (0 or less: no step). */
    public record Range(float start, float end, float initial, float step) {
    }
}
