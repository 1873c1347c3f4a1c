// Working replacement of the text library's dialog ActionButton: a labelled button of a width, with an optional tooltip and action.
package com.viaversion.viaversion.libs.mcstructs.dialog;

import com.viaversion.viaversion.libs.mcstructs.dialog.action.Action;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;

public record ActionButton(TextComponent label, TextComponent tooltip, int width, Action action) {

    public ActionButton(final TextComponent label, final int width, final Action action) {
        this(label, null, width, action);
    }
}
