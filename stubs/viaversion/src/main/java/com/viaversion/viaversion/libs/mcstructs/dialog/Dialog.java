// Working replacement of the text library's Dialog: a server-defined screen with a title, body and inputs.
package com.viaversion.viaversion.libs.mcstructs.dialog;

import com.viaversion.viaversion.libs.mcstructs.dialog.body.DialogBody;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;
import java.util.List;

public abstract class Dialog {

    private final TextComponent title;
    private final boolean canCloseWithEscape;
    private final boolean pause;
    private final AfterAction afterAction;
    private final List<DialogBody> body;
    private final List<Input> inputs;

    protected Dialog(final TextComponent title, final boolean canCloseWithEscape, final boolean pause, final AfterAction afterAction, final List<DialogBody> body, final List<Input> inputs) {
        this.title = title;
        this.canCloseWithEscape = canCloseWithEscape;
        this.pause = pause;
        this.afterAction = afterAction;
        this.body = body;
        this.inputs = inputs;
    }

    public TextComponent getTitle() {
        return this.title;
    }

    public boolean isCanCloseWithEscape() {
        return this.canCloseWithEscape;
    }

    public boolean isPause() {
        return this.pause;
    }

    public AfterAction getAfterAction() {
        return this.afterAction;
    }

    public List<DialogBody> getBody() {
        return this.body;
    }

    public List<Input> getInputs() {
        return this.inputs;
    }
}
