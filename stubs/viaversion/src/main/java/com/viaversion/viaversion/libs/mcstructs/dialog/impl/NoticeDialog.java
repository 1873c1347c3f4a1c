// Working replacement of the text library's NoticeDialog: a dialog with a single button.
package com.viaversion.viaversion.libs.mcstructs.dialog.impl;

import com.viaversion.viaversion.libs.mcstructs.dialog.ActionButton;
import com.viaversion.viaversion.libs.mcstructs.dialog.AfterAction;
import com.viaversion.viaversion.libs.mcstructs.dialog.Dialog;
import com.viaversion.viaversion.libs.mcstructs.dialog.Input;
import com.viaversion.viaversion.libs.mcstructs.dialog.body.DialogBody;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;
import java.util.List;

public final class NoticeDialog extends Dialog {

    private final ActionButton action;

    public NoticeDialog(final TextComponent title, final boolean canCloseWithEscape, final boolean pause, final AfterAction afterAction, final List<DialogBody> body,
                        final List<Input> inputs, final ActionButton action) {
        super(title, canCloseWithEscape, pause, afterAction, body, inputs);
        this.action = action;
    }

    public ActionButton getAction() {
        return this.action;
    }
}
