// Working replacement of the text library's dialog AfterAction: what the client does after a dialog action.
package com.viaversion.viaversion.libs.mcstructs.dialog;

public enum AfterAction {
    CLOSE("close"),
    NONE("none"),
    WAIT_FOR_RESPONSE("wait_for_response");

    private final String name;

    AfterAction(final String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
