package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The button_mappings of a control. A mapping turns a source button (from_button_id) into the
 * control's target button (to_button_id); "global" mappings work anywhere, the others only for
 * the control under the pointer or in focus. A mapping without a source fires on hover, and a
 * source of "*" takes every button. Button names become stable numbers through symbol().
 */
public record NativeUiInput(List<Mapping> mappings, List<HoverBinding> hoverBindings, Options options) {
    private static final Map<String, Integer> SYMBOLS = new HashMap<>();

    public enum Scope {
        GLOBAL,
        VIEW
    }

    public record Mapping(int source, int target, Scope scope, boolean handleSelect) {
    }

    public record HoverBinding(int target, Scope scope) {
    }

    /** Whether a "*" mapping takes every button, and in which scope. */
    public record Options(boolean wildcard, Scope wildcardScope) {
    }

    /**
     * A button event for a control: the button it maps to (a symbol), its phase (1 press, 0
     * release) and the phase before, whether the button is now down, whether it changed state, and
     * whether the control takes the press (handleSelect) or the release (handleDeselect).
     */
    public record ButtonEvent(int target, int phase, int previous, boolean pressed, boolean transition,
                              boolean handleSelect, boolean handleDeselect) {
    }

    /** A stable number for a button name such as "button.menu_ok", the same for the same name. */
    public static synchronized int symbol(final String name) {
        return SYMBOLS.computeIfAbsent(name, ignored -> SYMBOLS.size() + 1);
    }

    /** Ignored mappings and those without a target are left out. */
    public static NativeUiInput parse(final JsonObject properties) {
        final List<Mapping> mappings = new ArrayList<>();
        final List<HoverBinding> hovers = new ArrayList<>();
        Options options = new Options(false, Scope.VIEW);
        final JsonElement entries = properties.get("button_mappings");
        if (entries != null && entries.isJsonArray()) {
            for (final JsonElement entry : entries.getAsJsonArray()) {
                if (!entry.isJsonObject()) continue;
                final JsonObject mapping = entry.getAsJsonObject();
                if (NativeUiScene.flag(mapping, "ignored", false)) continue;
                final String from = NativeUiScene.string(mapping, "from_button_id", "");
                final String to = NativeUiScene.string(mapping, "to_button_id", "");
                final Scope scope = NativeUiScene.string(mapping, "mapping_type", "").equals("global") ? Scope.GLOBAL : Scope.VIEW;
                if (from.equals("*")) {
                    if (!options.wildcard()) options = new Options(true, scope);
                } else if (to.isEmpty()) {
                    continue;
                } else if (from.isEmpty()) {
                    hovers.add(new HoverBinding(symbol(to), scope));
                } else {
                    // A mapping takes the press unless it asks for the release instead.
                    mappings.add(new Mapping(symbol(from), symbol(to), scope,
                        NativeUiScene.flag(mapping, "handle_select", !NativeUiScene.flag(mapping, "handle_deselect", false))));
                }
            }
        }
        return new NativeUiInput(List.copyOf(mappings), List.copyOf(hovers), options);
    }
}
