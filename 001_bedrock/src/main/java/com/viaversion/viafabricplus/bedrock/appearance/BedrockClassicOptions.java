package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * What a classic skin changes about the player beside its image and geometry: animation overrides
 * ("animations": alias to animation id) and rendering switches (top-level booleans such as
 * "enable_attachables"). A skin's resource patch carries the same fields.
 */
public record BedrockClassicOptions(Map<String, String> animations, Map<String, Boolean> rendering) {
    public static final BedrockClassicOptions EMPTY = new BedrockClassicOptions(Map.of(), Map.of());
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_.:]{1,128}");
    private static final int MAX_ENTRIES = 64;

    /**
     * Reads a skin's resource patch.
     */
    public static BedrockClassicOptions read(final JsonObject patch) throws IOException {
        final Map<String, String> animations = new LinkedHashMap<>();
        final Map<String, Boolean> rendering = new LinkedHashMap<>();
        final JsonElement declared = patch.get("animations");
        if (declared != null) {
            if (!declared.isJsonObject() || declared.getAsJsonObject().size() > MAX_ENTRIES) throw new IOException("Invalid skin animations");
            for (final var entry : declared.getAsJsonObject().entrySet()) {
                final JsonElement value = entry.getValue();
                if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()
                        || !NAME.matcher(entry.getKey()).matches() || !NAME.matcher(value.getAsString()).matches()) {
                    throw new IOException("Invalid skin animation override");
                }
                animations.put(entry.getKey(), value.getAsString());
            }
        }
        for (final var entry : patch.entrySet()) {
            if (entry.getValue().isJsonPrimitive() && entry.getValue().getAsJsonPrimitive().isBoolean()) {
                rendering.put(entry.getKey(), entry.getValue().getAsBoolean());
            }
        }
        if (rendering.size() > MAX_ENTRIES) throw new IOException("Invalid skin rendering options");
        return animations.isEmpty() && rendering.isEmpty() ? EMPTY : new BedrockClassicOptions(Map.copyOf(animations), Map.copyOf(rendering));
    }

    /**
     * Reads a skins.json entry; the options are the same whatever geometry the skin uses.
     */
    static BedrockClassicOptions read(final JsonObject skin, final BedrockClassicModel model) throws IOException {
        return read(skin);
    }
}
