/*
 * Holds the client's view of one data-driven screen: its latest form, the highest edit number the
 * backend has acknowledged, and the local edits not yet acknowledged. `edit` hands out increasing
 * edit numbers and remembers the value per binding. `value` prefers that local value over the
 * form's evaluated one. `update` accepts a newer form and drops every local edit the backend has
 * now confirmed.
 */
package com.viaversion.viafabricplus.bedrock.screen.form;

import java.util.HashMap;
import java.util.Map;

import net.draberia.viabedrock.api.model.DataDrivenScreenMessage;
import net.draberia.viabedrock.api.resourcepack.ui.DataDrivenScreenUi;

final class BedrockDataDrivenState {
    private final int screen;
    private final Map<DataDrivenScreenUi.Binding, Local> local = new HashMap<>();
    private DataDrivenScreenUi.Form form;
    private long acknowledged;
    private long edits;

    BedrockDataDrivenState(DataDrivenScreenMessage message) {
        this.screen = message.screen();
        this.form = message.form();
        this.acknowledged = message.acknowledged();
        // The edit counter starts at the acknowledged number, so the first edit after an
        // acknowledgement of 4 is 5.
        this.edits = message.acknowledged();
    }

    int screen() {
        return screen;
    }

    DataDrivenScreenUi.Form form() {
        return form;
    }

    boolean update(DataDrivenScreenMessage message) {
        // Messages for another screen, messages without a form and acknowledgements older than the
        // current one are rejected, so a late message cannot roll the form back.
        if (message.screen() != screen || message.form() == null || message.acknowledged() < this.acknowledged)
            return false;
        this.form = message.form();
        this.acknowledged = message.acknowledged();
        // Only edits newer than the acknowledgement survive. With local edits 5 and 7 and an
        // acknowledgement of 6, only edit 7 stays.
        this.local.values().removeIf(edit -> edit.number <= message.acknowledged());
        return true;
    }

    long edit(DataDrivenScreenUi.Binding binding, Object value) {
        long number = ++edits;
        // A null value still uses up a number but stores nothing. A later edit to the same binding
        // replaces the earlier one.
        if (value != null) local.put(binding, new Local(value, number));
        return number;
    }

    Object value(DataDrivenScreenUi.Binding binding, Object evaluated) {
        Local edit = binding == null ? null : local.get(binding);
        // Without a pending local edit, or without a binding, the form's evaluated value is shown.
        return edit == null ? evaluated : edit.value;
    }

    private record Local(Object value, long number) {
    }
}
