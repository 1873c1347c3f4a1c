/*
 * Rewrites a help scene in place, replacing every key placeholder written as :_input_key.name:
 * with the label the caller's function gives for it. resolve walks the JSON tree depth first, into
 * nested objects and into objects held in arrays. It hands each string value that holds a
 * placeholder to replace, which swaps each match for its label. Strings placed directly in an
 * array, outside any object, are not visited.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Puts the player's key labels into help texts, which name keys as :_input_key.name:. */
final class NativeInventoryHelpText {
    /**
     * Group 1 is the key without its colons, for example "_input_key.jump" from
     * ":_input_key.jump:"; after the dot only lowercase letters and underscores match.
     */
    private static final Pattern KEY = Pattern.compile(":(_input_key\\.[a-z_]+):");

    private NativeInventoryHelpText() {
    }

    /** Rewrites the scene in place; a key the label function does not know stays as written. */
    static void resolve(JsonObject scene, Function<String, String> keyLabel) {
        for (Map.Entry<String, JsonElement> entry : scene.entrySet()) {
            final JsonElement value = entry.getValue();
            if (value.isJsonObject()) resolve(value.getAsJsonObject(), keyLabel);
            else if (value.isJsonArray()) {
                for (JsonElement element : value.getAsJsonArray()) {
                    if (element.isJsonObject()) resolve(element.getAsJsonObject(), keyLabel);
                }
            } else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                final String text = value.getAsString();
                // The contains check skips the regex for strings without placeholders. setValue
                // swaps only the value and leaves the key set as it is, so the loop over entrySet
                // goes on.
                if (text.contains(":_input_key.")) entry.setValue(new JsonPrimitive(replace(text, keyLabel)));
            }
        }
    }

    private static String replace(String text, Function<String, String> keyLabel) {
        final Matcher matcher = KEY.matcher(text);
        final StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            final String label = keyLabel.apply(matcher.group(1));
            // quoteReplacement keeps any $ or \ in a label literal. A null label puts back the
            // whole match, colons included, so ":_input_key.jump: to jump" with label "Space"
            // gives "Space to jump", and with an unknown key it stays unchanged.
            matcher.appendReplacement(result, Matcher.quoteReplacement(label == null ? matcher.group() : label));
        }
        // appendTail adds the text after the last match; when nothing matched, the original text
        // comes back whole.
        return matcher.appendTail(result).toString();
    }
}
