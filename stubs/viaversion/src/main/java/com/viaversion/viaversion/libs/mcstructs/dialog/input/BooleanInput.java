// Working replacement of the text library's BooleanInput: a labelled checkbox.
package com.viaversion.viaversion.libs.mcstructs.dialog.input;

import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;

public final class BooleanInput implements InputControl {

    private final TextComponent label;
    private boolean initial;

    public BooleanInput(final TextComponent label) {
        this.label = label;
    }

    public TextComponent getLabel() {
        return this.label;
    }

    public boolean isInitial() {
        return this.initial;
    }

    public void setInitial(final boolean initial) {
        this.initial = initial;
    }
}
