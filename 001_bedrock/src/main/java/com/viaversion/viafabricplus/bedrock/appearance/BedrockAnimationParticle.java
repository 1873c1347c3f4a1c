package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A particle effect of an animation (at a time) or of a controller state (on entry): the effect's
 * alias, its locator, whether it follows the actor and its pre-effect script.
 */
public record BedrockAnimationParticle(float time, String effect, String locator, boolean attached, BedrockMolang.Program initialization) {
    private static final int MAX_EFFECTS = 4096;

    /**
     * An animation's "particle_effects": times to one effect or a list of effects, in time order.
     */
    static List<BedrockAnimationParticle> timeline(final JsonElement json) throws IOException {
        if (json == null) return List.of();
        if (!json.isJsonObject() || json.getAsJsonObject().size() > MAX_EFFECTS) throw new IOException("Invalid animation particle effects");
        final List<BedrockAnimationParticle> particles = new ArrayList<>();
        for (final var entry : json.getAsJsonObject().entrySet()) {
            final float time = time(entry.getKey());
            for (final JsonElement effect : list(entry.getValue())) particles.add(read(time, effect));
        }
        particles.sort(Comparator.comparingDouble(BedrockAnimationParticle::time));
        return List.copyOf(particles);
    }

    /**
     * A controller state's "particle_effects": a list of effects started when the state is entered.
     */
    static List<BedrockAnimationParticle> entries(final JsonElement json) throws IOException {
        if (json == null) return List.of();
        final List<BedrockAnimationParticle> particles = new ArrayList<>();
        for (final JsonElement effect : list(json)) particles.add(read(0F, effect));
        return List.copyOf(particles);
    }

    private static BedrockAnimationParticle read(final float time, final JsonElement json) throws IOException {
        if (!json.isJsonObject() || !json.getAsJsonObject().has("effect")) throw new IOException("Invalid particle effect");
        final JsonObject effect = json.getAsJsonObject();
        return new BedrockAnimationParticle(
                time,
                effect.get("effect").getAsString(),
                effect.has("locator") ? effect.get("locator").getAsString() : null,
                // Effects follow the actor unless bind_to_actor is false.
                !effect.has("bind_to_actor") || effect.get("bind_to_actor").getAsBoolean(),
                effect.has("pre_effect_script") ? BedrockMolang.Program.script(effect.get("pre_effect_script")) : null
        );
    }

    static float time(final String key) throws IOException {
        try {
            final float time = Float.parseFloat(key);
            if (!Float.isFinite(time) || time < 0F || time > 600F) throw new IOException("Invalid animation event time");
            return time;
        } catch (final NumberFormatException invalid) {
            throw new IOException("Invalid animation event time", invalid);
        }
    }

    static List<JsonElement> list(final JsonElement value) throws IOException {
        if (!value.isJsonArray()) return List.of(value);
        if (value.getAsJsonArray().size() > MAX_EFFECTS) throw new IOException("Too many animation effects");
        return value.getAsJsonArray().asList();
    }

    /**
     * A particle effect that fired, with its own copy of the Molang state at that moment.
     */
    public static final class Cue {
        final BedrockAnimationParticle declaration;
        final BedrockMolang environment;

        Cue(final BedrockAnimationParticle declaration, final BedrockMolang environment) {
            this.declaration = declaration;
            this.environment = environment;
        }
    }
}
