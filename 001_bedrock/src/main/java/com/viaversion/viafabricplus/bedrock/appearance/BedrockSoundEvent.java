/*
 * Parses one sound-definitions event into an immutable value and later picks one of its samples at
 * random. read fills in defaults: category neutral, distances 1 and 16, and for each sample pitch,
 * volume and weight 1 and positional unless is3D is false. Any JSON shape error becomes an
 * IOException. select draws a sample by weight and combines its pitch and volume with the
 * caller's. group and attenuation map the category and distances onto the game's sound settings,
 * with fallbacks the caller supplies.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntUnaryOperator;

import net.minecraft.sounds.SoundSource;

/**
 * One event of sounds/sound_definitions.json: its category, distances and weighted samples.
 */
final class BedrockSoundEvent {
    /**
     * More than 256 samples makes read fail rather than truncate the list.
     */
    private static final int MAX_SAMPLES = 256;

    private final String category;
    private final Rolloff rolloff;
    private final float minimum;
    private final float maximum;
    private final List<Sample> samples;

    private BedrockSoundEvent(final String category, final Rolloff rolloff, final float minimum, final float maximum, final List<Sample> samples) {
        this.category = category;
        this.rolloff = rolloff;
        this.minimum = minimum;
        this.maximum = maximum;
        this.samples = samples;
    }

    static BedrockSoundEvent read(final JsonObject definition) throws IOException {
        try {
            final List<Sample> samples = new ArrayList<>();
            if (definition.has("sounds")) {
                for (final JsonElement element : definition.getAsJsonArray("sounds")) {
                    // A sample is either a bare path or an object with its own settings.
                    if (element.isJsonPrimitive()) {
                        samples.add(new Sample(element.getAsString(), false, 1F, 1F, true, 1));
                        continue;
                    }
                    final JsonObject sample = element.getAsJsonObject();
                    samples.add(new Sample(
                        sample.get("name").getAsString(),
                        sample.has("stream") && sample.get("stream").getAsBoolean(),
                        number(sample, "pitch", 1F),
                        number(sample, "volume", 1F),
                        !sample.has("is3D") || sample.get("is3D").getAsBoolean(),
                        sample.has("weight") ? sample.get("weight").getAsInt() : 1
                    ));
                }
            }
            // Zero weights pass and are simply never picked; only negative weights are rejected.
            if (samples.size() > MAX_SAMPLES || samples.stream().anyMatch(sample -> sample.weight < 0)) {
                throw new IOException("Invalid sound event samples");
            }
            final float minimum = number(definition, "min_distance", 1F);
            final float maximum = number(definition, "max_distance", 16F);
            if (minimum < 0F || maximum < minimum) throw new IOException("Invalid sound event distances");
            // valueOf accepts only inverse or linear, in any letter case. Any other name throws,
            // and the catch below reports it as an invalid event.
            final Rolloff rolloff = definition.has("rolloff")
                ? Rolloff.valueOf(definition.get("rolloff").getAsString().toUpperCase(Locale.ROOT))
                : null;
            return new BedrockSoundEvent(
                definition.has("category") ? definition.get("category").getAsString() : "neutral",
                rolloff, minimum, maximum, List.copyOf(samples));
        } catch (final RuntimeException invalid) {
            throw new IOException("Invalid sound event", invalid);
        }
    }

    /**
     * A non-finite value such as NaN or infinity falls back to the default. A non-numeric value
     * still throws from getAsFloat.
     */
    private static float number(final JsonObject object, final String key, final float fallback) {
        if (!object.has(key)) return fallback;
        final float value = object.get(key).getAsFloat();
        return Float.isFinite(value) ? value : fallback;
    }

    /**
     * Picks a sample by weight with random(bound) in [0, bound). Null when no sample can play.
     */
    Selection select(final IntUnaryOperator random, final float volume, final float pitch, final boolean forceNonpositional) {
        int total = 0;
        for (final Sample sample : samples) total += sample.weight;
        // An event with no samples, or with only zero weights, gives null.
        if (total <= 0) return null;
        // Example: weights 1 and 3 give a total of 4. A draw of 0 picks the first sample. A draw
        // of 2 leaves 1 after the first sample and -2 after the second, so the second is picked,
        // as it is for every draw from 1 to 3.
        int pick = random.applyAsInt(total);
        for (final Sample sample : samples) {
            pick -= sample.weight;
            if (pick < 0) {
                // The pitches and volumes multiply. The result is positional only if the sample is
                // 3D and the caller does not force it off.
                return new Selection(sample, sample.pitch * pitch, sample.volume * volume, sample.positional && !forceNonpositional);
            }
        }
        return null;
    }

    String category() {
        return category;
    }

    /**
     * Categories missing from the map take the fallback.
     */
    SoundSource group(final Map<String, SoundSource> groups, final SoundSource fallback) {
        return groups.getOrDefault(category, fallback);
    }

    /**
     * The event's own rolloff wins over the given default.
     */
    Attenuation attenuation(final Rolloff fallback) {
        return new Attenuation(rolloff == null ? fallback : rolloff, minimum, maximum);
    }

    enum Rolloff {
        INVERSE,
        LINEAR
    }

    record Attenuation(Rolloff rolloff, float minimum, float maximum) {
    }

    record Sample(String name, boolean stream, float pitch, float volume, boolean positional, int weight) {
    }

    record Selection(Sample sample, float pitch, float volume, boolean positional) {
    }
}
