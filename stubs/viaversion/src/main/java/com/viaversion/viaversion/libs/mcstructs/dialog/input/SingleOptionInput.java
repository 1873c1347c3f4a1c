// Working replacement of the text library's SingleOptionInput: a labelled choice of one option.
package com.viaversion.viaversion.libs.mcstructs.dialog.input;

import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;
import java.util.List;

public final class SingleOptionInput implements InputControl {

    private final List<Entry> options;
    private final TextComponent label;
    private int width = 200;
    private boolean labelVisible = true;

    public SingleOptionInput(final List<Entry> options, final TextComponent label) {
        this.options = options;
        this.label = label;
    }

    public List<Entry> getOptions() {
        return this.options;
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

    /** An option: the id sent back, its shown text (null: the id) and whether it starts selected. */
    public record Entry(String id, TextComponent display, boolean initial) {
    }
}
