/*
 * Parses a UI colour from JSON, given as a three- or four-float vector, a "#RRGGBB" string or one
 * of a few names, and packs it into a 32-bit ARGB int whose alpha is scaled by a caller's factor.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.Map;

/** A UI colour with channels from 0 to 1, read from a [r, g, b(, a)] vector, a name or #RRGGBB. */
public record NativeUiColor(float red, float green, float blue, float alpha) {
    private static final NativeUiColor WHITE = new NativeUiColor(1, 1, 1, 1);
    /**
     * Names are looked up after trimming and lower-casing, so " Grey " finds the grey entry; gray
     * and grey share one half-grey value.
     */
    private static final Map<String, NativeUiColor> NAMED = Map.of(
        "white", WHITE,
        "black", new NativeUiColor(0, 0, 0, 1),
        "red", new NativeUiColor(1, 0, 0, 1),
        "green", new NativeUiColor(0, 1, 0, 1),
        "blue", new NativeUiColor(0, 0, 1, 1),
        "yellow", new NativeUiColor(1, 1, 0, 1),
        "gray", new NativeUiColor(.5f, .5f, .5f, 1),
        "grey", new NativeUiColor(.5f, .5f, .5f, 1));

    /** A missing value is white; an unknown name or malformed value throws. */
    public static NativeUiColor parse(final JsonElement value) {
        if (value == null || value.isJsonNull()) return WHITE;
        if (value.isJsonArray()) {
            final JsonArray vector = value.getAsJsonArray();
            // A three-entry vector gets full alpha. Channels are kept as given here, even outside
            // 0 to 1; they are clamped only when argb packs them.
            if (vector.size() < 3 || vector.size() > 4) throw new IllegalArgumentException("Invalid native UI colour");
            return new NativeUiColor(channel(vector, 0), channel(vector, 1), channel(vector, 2),
                vector.size() == 4 ? channel(vector, 3) : 1);
        }
        final String text = value.getAsString().trim().toLowerCase(java.util.Locale.ROOT);
        // Only the six-digit form is read: "#ff8000" gives red 1, green 128/255 ≈ 0.502 and blue
        // 0. A non-hex digit makes parseInt throw NumberFormatException, which is an
        // IllegalArgumentException.
        if (text.startsWith("#") && text.length() == 7) {
            final int rgb = Integer.parseInt(text.substring(1), 16);
            return new NativeUiColor((rgb >> 16 & 0xFF) / 255f, (rgb >> 8 & 0xFF) / 255f, (rgb & 0xFF) / 255f, 1);
        }
        final NativeUiColor named = NAMED.get(text);
        if (named == null) throw new IllegalArgumentException("Unknown native UI colour: " + text);
        return named;
    }

    private static float channel(final JsonArray vector, final int index) {
        final float value = vector.get(index).getAsFloat();
        // NaN and infinities are rejected so they never reach the byte conversion in argb.
        if (!Float.isFinite(value)) throw new IllegalArgumentException("Invalid native UI colour");
        return value;
    }

    /** The colour as ARGB with its own alpha multiplied by the given one. */
    public int argb(final float alpha) {
        // Each channel becomes round(value × 255) clamped to 0–255, so white packed with argb(0.5)
        // gets alpha round(127.5) = 128 and comes out as 0x80FFFFFF.
        return byteOf(this.alpha * alpha) << 24 | byteOf(red) << 16 | byteOf(green) << 8 | byteOf(blue);
    }

    private static int byteOf(final float value) {
        return Math.clamp(Math.round(value * 255), 0, 255);
    }
}
