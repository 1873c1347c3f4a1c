package net.draberia.viabedrock.api.util;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.Comparator;

/**
 * Helpers for JSON trees.
 */
public final class JsonUtil {

    private JsonUtil() {
    }

    /**
     * A copy of the element whose objects, at every depth, have their keys in the comparator's
     * order, so equal trees print the same text. Arrays keep their order.
     */
    public static JsonElement sort(final JsonElement element, final Comparator<String> comparator) {
        if (element instanceof JsonObject object) {
            final JsonObject sorted = new JsonObject();
            object.keySet().stream().sorted(comparator).forEach(key -> sorted.add(key, sort(object.get(key), comparator)));
            return sorted;
        }
        if (element instanceof JsonArray array) {
            final JsonArray sorted = new JsonArray();
            array.forEach(value -> sorted.add(sort(value, comparator)));
            return sorted;
        }
        return element;
    }

}
