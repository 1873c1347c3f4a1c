// Working replacement of the text library's StringComponent: a component of literal text.
package com.viaversion.viaversion.libs.mcstructs.text.components;

import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;

public class StringComponent extends TextComponent {

    private final String text;

    public StringComponent(final String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    @Override
    public String asSingleString() {
        return this.text;
    }
}
