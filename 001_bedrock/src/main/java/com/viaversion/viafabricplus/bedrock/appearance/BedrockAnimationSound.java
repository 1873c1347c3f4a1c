package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A sound effect of an animation (at a time) or of a controller state (on entry): the effect's
 * alias and the locator it plays at.
 */
public record BedrockAnimationSound(float time, String effect, String locator) {
    private static final int MAX_EFFECTS = 4096;

    /**
     * An animation's "sound_effects": times to one effect or a list of effects, in time order.
     */
    static List<BedrockAnimationSound> read(final JsonElement json) throws IOException {
        if (json == null) return List.of();
        if (!json.isJsonObject() || json.getAsJsonObject().size() > MAX_EFFECTS) throw new IOException("Invalid animation sound effects");
        final List<BedrockAnimationSound> sounds = new ArrayList<>();
        for (final var entry : json.getAsJsonObject().entrySet()) {
            final float time = BedrockAnimationParticle.time(entry.getKey());
            for (final JsonElement effect : BedrockAnimationParticle.list(entry.getValue())) sounds.add(read(time, effect));
        }
        // The sort is stable, so effects at the same time keep their JSON order.
        sounds.sort(Comparator.comparingDouble(BedrockAnimationSound::time));
        return List.copyOf(sounds);
    }

    /**
     * A controller state's "sound_effects": a list of effects played when the state is entered.
     */
    static List<BedrockAnimationSound> entries(final JsonElement json) throws IOException {
        if (json == null) return List.of();
        final List<BedrockAnimationSound> sounds = new ArrayList<>();
        for (final JsonElement effect : BedrockAnimationParticle.list(json)) sounds.add(read(0F, effect));
        return List.copyOf(sounds);
    }

    private static BedrockAnimationSound read(final float time, final JsonElement json) throws IOException {
        if (!json.isJsonObject() || !json.getAsJsonObject().has("effect")) throw new IOException("Invalid sound effect");
        final JsonObject effect = json.getAsJsonObject();
        return new BedrockAnimationSound(time, effect.get("effect").getAsString(),
                effect.has("locator") ? effect.get("locator").getAsString() : null);
    }
}
