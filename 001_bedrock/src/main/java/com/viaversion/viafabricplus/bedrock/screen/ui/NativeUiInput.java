package com.viaversion.viafabricplus.bedrock.screen.ui;

import java.util.HashMap;
import java.util.Map;

/** Button input of native UI controls. */
public final class NativeUiInput {
    private static final Map<String, Integer> SYMBOLS = new HashMap<>();

    private NativeUiInput() {
    }

    /**
     * A button event for a control: the button it maps to (a symbol), its phase (1 press, 0
     * release), whether the button is now down, whether it changed state, and whether the control
     * takes the press (handleSelect) or the release (handleDeselect).
     */
    public record ButtonEvent(int target, int phase, boolean pressed, boolean transition, boolean handleSelect, boolean handleDeselect) {
    }

    /** A stable number for a button name such as "button.menu_ok", the same for the same name. */
    public static synchronized int symbol(final String name) {
        return SYMBOLS.computeIfAbsent(name, ignored -> SYMBOLS.size() + 1);
    }
}
