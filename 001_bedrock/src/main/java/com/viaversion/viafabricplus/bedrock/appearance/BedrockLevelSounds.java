/*
 * Reads the individual_event_sounds.events table of sounds.json into a map from event key to
 * sound, pitch range and volume range. It also offers helpers that turn an event name into such a
 * key, draw a value from a range, and clamp a volume.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.random.RandomGenerator;
import java.util.regex.Pattern;

/**
 * The individual level events of sounds.json: the sound each event plays, with its pitch and volume
 * as a value or a range.
 */
final class BedrockLevelSounds {
    private static final Pattern NAME = Pattern.compile("[a-z0-9_.]{1,64}");

    private BedrockLevelSounds() {
    }

    static Map<String, Configured> read(final JsonObject document) throws IOException {
        try {
            final Map<String, Configured> events = new LinkedHashMap<>();
            final JsonObject individual = document.getAsJsonObject("individual_event_sounds");
            final JsonObject entries = individual == null ? null : individual.getAsJsonObject("events");
            // A document without either object yields an empty map; an event whose value is not an
            // object is skipped.
            if (entries == null) return events;
            for (final Map.Entry<String, JsonElement> entry : entries.entrySet()) {
                if (!entry.getValue().isJsonObject()) continue;
                final JsonObject event = entry.getValue().getAsJsonObject();
                events.put(entry.getKey(), new Configured(
                    event.has("sound") ? event.get("sound").getAsString() : "",
                    Range.read(event.get("pitch")),
                    Range.read(event.get("volume"))
                ));
            }
            return events;
        } catch (final RuntimeException invalid) {
            throw new IOException("Invalid level sounds", invalid);
        }
    }

    /**
     * The sounds.json key of an event name such as "minecraft:ChestOpen"; null for a name that
     * cannot be one.
     */
    static String name(final String event) {
        if (event == null) return null;
        // Only a leading "minecraft:" is removed and the name is lowercased, so
        // "minecraft:ChestOpen" becomes "chestopen"; any other namespace keeps its colon and fails
        // the pattern.
        final String name = event.toLowerCase(Locale.ROOT).replaceFirst("^minecraft:", "");
        return NAME.matcher(name).matches() ? name : null;
    }

    /**
     * Non-finite volumes count as silent.
     */
    static float volume(final float configured) {
        // NaN or infinity give 0, and a negative volume such as -0.5 is raised to 0.
        return Float.isFinite(configured) ? Math.max(0F, configured) : 0F;
    }

    record Configured(String sound, Range pitch, Range volume) {
    }

    record Range(float minimum, float maximum) {
        private static Range read(final JsonElement value) {
            // A missing pitch or volume defaults to exactly 1.
            if (value == null) return new Range(1F, 1F);
            if (value.isJsonArray()) {
                final JsonArray range = value.getAsJsonArray();
                // An array uses its first and last elements, so [0.8, 1.2] gives 0.8 to 1.2; an
                // empty array throws.
                return new Range(range.get(0).getAsFloat(), range.get(range.size() - 1).getAsFloat());
            }
            return new Range(value.getAsFloat(), value.getAsFloat());
        }

        float sample(final RandomGenerator random) {
            // Equal ends skip the random draw; otherwise nextFloat in [0, 1) scales across the
            // span, so 0.8 to 1.2 with a draw of 0.5 gives 1.0.
            return minimum == maximum ? minimum : minimum + random.nextFloat() * (maximum - minimum);
        }
    }
}
