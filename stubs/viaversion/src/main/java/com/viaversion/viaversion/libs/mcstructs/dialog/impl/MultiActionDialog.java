// Working replacement of the text library's MultiActionDialog: a dialog with buttons in columns and an exit button.
package com.viaversion.viaversion.libs.mcstructs.dialog.impl;

import com.viaversion.viaversion.libs.mcstructs.dialog.ActionButton;
import com.viaversion.viaversion.libs.mcstructs.dialog.AfterAction;
import com.viaversion.viaversion.libs.mcstructs.dialog.Dialog;
import com.viaversion.viaversion.libs.mcstructs.dialog.Input;
import com.viaversion.viaversion.libs.mcstructs.dialog.body.DialogBody;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;
import java.util.List;

public final class MultiActionDialog extends Dialog {

    private final List<ActionButton> actions;
    private final ActionButton exitAction;
    private final int columns;

    public MultiActionDialog(final TextComponent title, final boolean canCloseWithEscape, final boolean pause, final AfterAction afterAction, final List<DialogBody> body,
                             final List<Input> inputs, final List<ActionButton> actions, final ActionButton exitAction, final int columns) {
        super(title, canCloseWithEscape, pause, afterAction, body, inputs);
        this.actions = actions;
        this.exitAction = exitAction;
        this.columns = columns;
    }

    public List<ActionButton> getActions() {
        return this.actions;
    }

    public ActionButton getExitAction() {
        return this.exitAction;
    }

    public int getColumns() {
        return this.columns;
    }
}
