/*
 * Copies JSON trees between Minecraft's Gson types and the relocated Gson types bundled with
 * ViaVersion, in either direction. Both public methods start a recursive walk at depth 0 that
 * rebuilds objects and arrays element by element and recreates null and primitive leaves in the
 * target library.
 */
package com.viaversion.viafabricplus.bedrock.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.internal.LazilyParsedNumber;

public final class GsonTrees {
    /**
     * Containers may sit at depths 0 to 254, so 255 nested arrays pass and a 256th throws;
     * primitive leaves are not counted. The limit also bounds the recursion.
     */
    static final int MAX_DEPTH = 255;

    private GsonTrees() {
    }

    public static JsonElement toMinecraft(final com.viaversion.viaversion.libs.gson.JsonElement element) {
        return toMinecraft(element, 0);
    }

    public static com.viaversion.viaversion.libs.gson.JsonElement toViaVersion(final JsonElement element) {
        return toViaVersion(element, 0);
    }

    /**
     * Each object or array passes depth + 1 to its children, so depth equals the number of
     * enclosing containers.
     */
    private static JsonElement toMinecraft(final com.viaversion.viaversion.libs.gson.JsonElement element, final int depth) {
        if (element.isJsonObject()) {
            checkDepth(depth);
            final var result = new JsonObject();
            for (final var entry : element.getAsJsonObject().entrySet()) {
                result.add(entry.getKey(), toMinecraft(entry.getValue(), depth + 1));
            }
            return result;
        }
        if (element.isJsonArray()) {
            checkDepth(depth);
            final var result = new JsonArray();
            for (final var value : element.getAsJsonArray()) {
                result.add(toMinecraft(value, depth + 1));
            }
            return result;
        }
        if (element.isJsonNull()) {
            return JsonNull.INSTANCE;
        }

        final var primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return new com.google.gson.JsonPrimitive(primitive.getAsBoolean());
        }
        if (primitive.isString()) {
            return new com.google.gson.JsonPrimitive(primitive.getAsString());
        }
        // Numbers are rebuilt from their text rather than from a double, so a value such as
        // 9007199254740993 keeps every digit.
        return new com.google.gson.JsonPrimitive(new LazilyParsedNumber(primitive.getAsString()));
    }

    private static com.viaversion.viaversion.libs.gson.JsonElement toViaVersion(final JsonElement element, final int depth) {
        if (element.isJsonObject()) {
            checkDepth(depth);
            final var result = new com.viaversion.viaversion.libs.gson.JsonObject();
            for (final var entry : element.getAsJsonObject().entrySet()) {
                result.add(entry.getKey(), toViaVersion(entry.getValue(), depth + 1));
            }
            return result;
        }
        if (element.isJsonArray()) {
            checkDepth(depth);
            final var result = new com.viaversion.viaversion.libs.gson.JsonArray();
            for (final var value : element.getAsJsonArray()) {
                result.add(toViaVersion(value, depth + 1));
            }
            return result;
        }
        if (element.isJsonNull()) {
            return com.viaversion.viaversion.libs.gson.JsonNull.INSTANCE;
        }

        final var primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return new com.viaversion.viaversion.libs.gson.JsonPrimitive(primitive.getAsBoolean());
        }
        if (primitive.isString()) {
            return new com.viaversion.viaversion.libs.gson.JsonPrimitive(primitive.getAsString());
        }
        // Same text-based rebuilding as toMinecraft, so number precision survives the trip back.
        return new com.viaversion.viaversion.libs.gson.JsonPrimitive(
            new com.viaversion.viaversion.libs.gson.internal.LazilyParsedNumber(primitive.getAsString())
        );
    }

    private static void checkDepth(final int depth) {
        // Uses >= because depth counts from 0; entering a container at depth 255 would make the
        // 256th level.
        if (depth >= MAX_DEPTH) {
            throw new IllegalArgumentException("JSON nesting exceeds 255 levels");
        }
    }
}
