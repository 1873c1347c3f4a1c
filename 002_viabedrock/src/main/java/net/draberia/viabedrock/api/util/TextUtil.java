package net.draberia.viabedrock.api.util;

import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;
import com.viaversion.viaversion.libs.mcstructs.text.Style;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;
import com.viaversion.viaversion.libs.mcstructs.text.TextFormatting;
import com.viaversion.viaversion.libs.mcstructs.text.components.StringComponent;
import com.viaversion.viaversion.libs.mcstructs.text.serializer.TextComponentNbt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import net.draberia.viabedrock.api.resourcepack.definition.TextFormattingDefinitions;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

/**
 * Bedrock text (with "§" formatting codes, or rawtext JSON) as Java text components.
 */
public final class TextUtil {

    /**
     * Bedrock's default colour of each code.
     */
    private static final Map<Character, Integer> BEDROCK_COLORS = TextFormattingDefinitions.uiColors(Map.of());

    private TextUtil() {
    }

    public static TextComponent stringToTextComponent(final String text) {
        return stringToTextComponent(text, Map.of());
    }

    /**
     * Splits the text at "§" codes into styled parts. A colour code ends the bold, italic and other
     * flags before it; the colour of a code may be given (code to RGB), as UI packs change them.
     * Codes that are no Java colour (§g, or §m and §n, which are colours in Bedrock) take Bedrock's colour.
     */
    public static TextComponent stringToTextComponent(final String text, final Map<Character, Integer> colors) {
        final TextComponent root = new StringComponent("");
        Style style = new Style();
        final StringBuilder part = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c == TextFormatting.COLOR_CHAR && i + 1 < text.length()) {
                final char code = Character.toLowerCase(text.charAt(++i));
                final TextFormatting java = TextFormatting.getByCode(code);
                final Integer rgb = colors.getOrDefault(code, java == null || !java.isColor() ? BEDROCK_COLORS.get(code) : null);
                final TextFormatting formatting = rgb != null ? new TextFormatting(rgb) : java;
                if (formatting == null) continue;
                flush(root, part, style);
                style = formatting.isColor() ? new Style().setFormatting(formatting) : style.copy().setFormatting(formatting);
            } else {
                part.append(c);
            }
        }
        flush(root, part, style);
        return root.getSiblings().size() == 1 && root.getSiblings().getFirst().getSiblings().isEmpty() ? root.getSiblings().getFirst() : root;
    }

    private static void flush(final TextComponent root, final StringBuilder part, final Style style) {
        if (!part.isEmpty()) {
            root.append(new StringComponent(part.toString()).setStyle(style.copy()));
            part.setLength(0);
        }
    }

    public static Tag textComponentToNbt(final TextComponent component) {
        return TextComponentNbt.serialize(component);
    }

    public static Tag stringToNbt(final String text) {
        return textComponentToNbt(stringToTextComponent(text));
    }

    /**
     * Like stringToNbt, but a text that is a key of the session's texts ("%entity.name") is
     * translated first.
     */
    public static Tag stringToNbt(final String text, final UserConnection user) {
        return stringToNbt(translate(text, user));
    }

    /**
     * A text that is "%" and a key of the session's texts, translated; any other as it is.
     */
    public static String translate(final String text, final UserConnection user) {
        final ResourcePackStorage packs = user.get(ResourcePackStorage.class);
        return packs != null && text.startsWith("%") && packs.getTexts().get(text.substring(1)) != null
            ? packs.getTexts().translate(text.substring(1)) : text;
    }

    /**
     * The component as Java's JSON text form: a string for plain text, else an object with text,
     * style keys and "extra".
     */
    public static JsonElement textComponentToGson(final TextComponent component) {
        final Style style = component.getStyle();
        if (style.isEmpty() && component.getSiblings().isEmpty()) {
            return new JsonPrimitive(component.asSingleString());
        }
        final JsonObject json = new JsonObject();
        json.addProperty("text", component.asSingleString());
        if (style.getColor() != null) json.addProperty("color", style.getColor().serialize());
        if (style.getBold() != null) json.addProperty("bold", style.getBold());
        if (style.getItalic() != null) json.addProperty("italic", style.getItalic());
        if (style.getUnderlined() != null) json.addProperty("underlined", style.getUnderlined());
        if (style.getStrikethrough() != null) json.addProperty("strikethrough", style.getStrikethrough());
        if (style.getObfuscated() != null) json.addProperty("obfuscated", style.getObfuscated());
        if (!component.getSiblings().isEmpty()) {
            final JsonArray extra = new JsonArray();
            component.getSiblings().forEach(sibling -> extra.add(textComponentToGson(sibling)));
            json.add("extra", extra);
        }
        return json;
    }

    public static String stringToJson(final String text) {
        return textComponentToGson(stringToTextComponent(text)).toString();
    }

    /**
     * Bedrock rawtext ({"rawtext": [{"text": …}, {"translate": key, "with": […] or {"rawtext": …}}]})
     * as plain text; a text that is not rawtext JSON is returned as it is.
     */
    public static String resolveRawText(final String text, final BiFunction<String, Object[], String> translator) {
        final String trimmed = text.trim();
        if (!trimmed.startsWith("{")) return text;
        try {
            final JsonElement json = JsonParser.parseString(trimmed);
            if (!(json instanceof JsonObject object) || !(object.get("rawtext") instanceof JsonArray)) return text;
            return rawText(object, translator);
        } catch (final RuntimeException invalid) {
            return text;
        }
    }

    private static String rawText(final JsonObject json, final BiFunction<String, Object[], String> translator) {
        final StringBuilder result = new StringBuilder();
        for (final JsonElement element : json.getAsJsonArray("rawtext")) {
            if (!(element instanceof JsonObject part)) continue;
            if (part.get("text") != null) {
                result.append(part.get("text").getAsString());
            } else if (part.get("translate") != null) {
                final List<Object> arguments = new ArrayList<>();
                final JsonElement with = part.get("with");
                if (with instanceof JsonArray values) {
                    values.forEach(value -> arguments.add(value.getAsString()));
                } else if (with instanceof JsonObject nested && nested.get("rawtext") instanceof JsonArray values) {
                    for (final JsonElement value : values) {
                        final JsonObject single = new JsonObject();
                        final JsonArray one = new JsonArray();
                        one.add(value);
                        single.add("rawtext", one);
                        arguments.add(rawText(single, translator));
                    }
                }
                result.append(translator.apply(part.get("translate").getAsString(), arguments.toArray()));
            } else if (part.get("rawtext") != null) {
                result.append(rawText(part, translator));
            }
        }
        return result.toString();
    }

}
