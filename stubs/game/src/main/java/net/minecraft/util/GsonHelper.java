// Stand-in for the game's class net.minecraft.util.GsonHelper.
package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

public final class GsonHelper {
    private GsonHelper() {
    }

    public static boolean getAsBoolean(final JsonObject object, final String key, final boolean fallback) {
        return object.has(key) ? convertToBoolean(object.get(key), key) : fallback;
    }

    public static boolean convertToBoolean(final JsonElement element, final String key) {
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()) return element.getAsBoolean();
        // Error messages stop at the expected type; the game's also end with ", was" and the
        // actual type found.
        throw new JsonSyntaxException("Expected " + key + " to be a Boolean");
    }

    public static float convertToFloat(final JsonElement element, final String key) {
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) return element.getAsFloat();
        throw new JsonSyntaxException("Expected " + key + " to be a Float");
    }

    public static String getAsString(final JsonObject object, final String key) {
        if (!object.has(key)) throw new JsonSyntaxException("Missing " + key + ", expected to find a string");
        final JsonElement element = object.get(key);
        if (!element.isJsonPrimitive()) throw new JsonSyntaxException("Expected " + key + " to be a string");
        return element.getAsString();
    }

    public static String getAsString(final JsonObject object, final String key, final String fallback) {
        return object.has(key) ? getAsString(object, key) : fallback;
    }

    public static float getAsFloat(final JsonObject object, final String key) {
        if (!object.has(key)) throw new JsonSyntaxException("Missing " + key + ", expected to find a Float");
        return convertToFloat(object.get(key), key);
    }

    public static int getAsInt(final JsonObject object, final String key, final int fallback) {
        if (!object.has(key)) return fallback;
        final JsonElement element = object.get(key);
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) return element.getAsInt();
        throw new JsonSyntaxException("Expected " + key + " to be a Int");
    }

    public static JsonArray getAsJsonArray(final JsonObject object, final String key) {
        if (!object.has(key)) throw new JsonSyntaxException("Missing " + key + ", expected to find a JsonArray");
        final JsonElement element = object.get(key);
        if (!element.isJsonArray()) throw new JsonSyntaxException("Expected " + key + " to be a JsonArray");
        return element.getAsJsonArray();
    }

    public static JsonObject getAsJsonObject(final JsonObject object, final String key) {
        if (!object.has(key)) throw new JsonSyntaxException("Missing " + key + ", expected to find a JsonObject");
        final JsonElement element = object.get(key);
        // A wrong type throws JsonParseException here; the game throws JsonSyntaxException, so a
        // catch for that subclass misses this case.
        if (!element.isJsonObject()) throw new JsonParseException("Expected " + key + " to be a JsonObject");
        return element.getAsJsonObject();
    }
}
