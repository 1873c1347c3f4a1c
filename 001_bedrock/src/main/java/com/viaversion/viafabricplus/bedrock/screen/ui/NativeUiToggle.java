package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A toggle's group settings: its group (toggle_name), whether the group is a radio group, the
 * index it forces within the group, the group's default selection and its own default state.
 */
public record NativeUiToggle(String group, boolean radio, int forcedIndex, int defaultSelected, boolean defaultState) {
    /** A toggle of group (NativeUiInput.symbol of its toggle_name) at index switched to checked. */
    public record Change(int group, int index, boolean checked) {
    }

    public static NativeUiToggle parse(final JsonObject properties) {
        return new NativeUiToggle(string(properties, "toggle_name"), bool(properties, "radio_toggle_group"),
            integer(properties, "toggle_group_forced_index", -1), integer(properties, "toggle_group_default_selected", 0),
            bool(properties, "toggle_default_state"));
    }

    /**
     * In a radio group the toggle at the default selection starts checked; its index is the
     * forced one when set, else its place in the collection. Other toggles start in their default
     * state.
     */
    public boolean initialChecked(final int collectionIndex) {
        if (!radio) return defaultState;
        return (forcedIndex >= 0 ? forcedIndex : collectionIndex) == defaultSelected;
    }

    private static String string(final JsonObject properties, final String key) {
        final JsonElement value = properties.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    private static boolean bool(final JsonObject properties, final String key) {
        final JsonElement value = properties.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean() && value.getAsBoolean();
    }

    private static int integer(final JsonObject properties, final String key, final int fallback) {
        final JsonElement value = properties.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber() ? value.getAsInt() : fallback;
    }
}
