/*
 * Holds the four channels of a render controller colour as Molang expression strings. read takes
 * each channel from its full name or one-letter alias. A missing channel defaults to "1", and a
 * null object gives WHITE.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

record BedrockControllerColor(String red, String green, String blue, String alpha) {
    static final BedrockControllerColor WHITE = new BedrockControllerColor("1", "1", "1", "1");

    static BedrockControllerColor read(JsonObject color) {
        if (color == null) return WHITE;
        return new BedrockControllerColor(
                component(color, "red", "r"),
                component(color, "green", "g"),
                component(color, "blue", "b"),
                component(color, "alpha", "a")
        );
    }

    private static String component(JsonObject color, String name, String alias) {
        // The full name wins when both it and the alias are present.
        JsonElement value = color.has(name) ? color.get(name) : color.get(alias);
        if (value == null) return "1";
        if (!value.isJsonPrimitive()) {
            throw new IllegalArgumentException("Render controller color." + name + " must be a Molang expression");
        }
        String expression = value.getAsString();
        // Numbers come back as text such as "0.5", and the expression "this" is replaced by "1".
        return "this".equals(expression) ? "1" : expression;
    }
}
