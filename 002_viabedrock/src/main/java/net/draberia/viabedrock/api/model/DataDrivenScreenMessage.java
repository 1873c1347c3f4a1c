/*
 * Converts a data-driven screen form between its record model and a length-prefixed JSON payload
 * in a byte buffer. The TYPE codec writes a header of format, fixed id, screen and acknowledged
 * counters, then an optional form. On the way out, json and elements turn the form into a JSON
 * tree that is written as UTF-8; reading reverses this through form, elements, binding and the
 * string, bool and number helpers. Decoding is lenient about missing or mistyped fields, which
 * become empty strings, false or zero. It is strict about sizes, nesting depth, element types and
 * leftover bytes, and throws on those.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.api.resourcepack.ui.DataDrivenScreenUi;

/**
 * Holds a screen number, an acknowledged counter and a form that is null when the payload carries
 * no form.
 */
public record DataDrivenScreenMessage(int screen, long acknowledged, DataDrivenScreenUi.Form form) {

    public static final String CHANNEL = "viabedrock:data_driven_ui_v1";
    public static final String EDIT = "edit";
    public static final String OPERATION = "op";
    public static final String SET = "set";
    public static final String PRESS = "press";
    public static final String CLOSE = "close";

    /**
     * Written first and compared first on read, so a payload with a different leading varint is
     * rejected before the rest of the header is read.
     */
    private static final int FORMAT = 1;
    /**
     * Caps the UTF-8 JSON body at 1024 * 1024 = 1,048,576 bytes in both directions. Read also
     * rejects a whole buffer larger than this plus 32 bytes before decoding anything, leaving that
     * margin for the header fields.
     */
    private static final int MAX_BYTES = 1024 * 1024;
    /**
     * read expects the buffer to hold exactly one message: after the header, the declared JSON
     * length must equal all remaining readable bytes, so a buffer with extra or missing bytes
     * after the JSON fails instead of being parsed partly.
     */
    public static final Type<DataDrivenScreenMessage> TYPE = new Type<>(DataDrivenScreenMessage.class) {
        @Override
        public DataDrivenScreenMessage read(final ByteBuf buffer) {
            // Header: format version followed by a fixed message id
            if (buffer.readableBytes() > MAX_BYTES + 32 || Types.VAR_INT.readPrimitive(buffer) != FORMAT || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported data-driven screen message");
            }
            final int screen = Types.VAR_INT.readPrimitive(buffer);
            final long acknowledged = Types.VAR_LONG.readPrimitive(buffer);
            // A false presence flag ends the message with no length or body, matching write, which
            // emits only the flag when form is null.
            if (!buffer.readBoolean()) return new DataDrivenScreenMessage(screen, acknowledged, null);
            final int length = Types.VAR_INT.readPrimitive(buffer);
            // Example: a declared length of 300 passes only if exactly 300 bytes remain; with 301
            // remaining the leftover byte makes it throw.
            if (length < 0 || length > MAX_BYTES || length != buffer.readableBytes()) {
                throw new IllegalArgumentException("Invalid data-driven screen length");
            }
            // The text must parse as JSON with an object at top level; malformed text or a
            // top-level array or primitive makes Gson throw before form checks depth and sizes.
            return new DataDrivenScreenMessage(screen, acknowledged, DataDrivenScreenMessage.form(JsonParser.parseString(buffer.readCharSequence(length, StandardCharsets.UTF_8).toString()).getAsJsonObject()));
        }

        @Override
        public void write(final ByteBuf buffer, final DataDrivenScreenMessage value) {
            Types.VAR_INT.writePrimitive(buffer, FORMAT);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            Types.VAR_INT.writePrimitive(buffer, value.screen);
            Types.VAR_LONG.writePrimitive(buffer, value.acknowledged);
            // The presence flag that read uses to decide whether a length and body follow.
            buffer.writeBoolean(value.form != null);
            if (value.form != null) {
                // The limit is checked on encoded UTF-8 bytes, not on string length. Example:
                // 600,000 two-byte characters encode to 1,200,000 bytes and are refused.
                final byte[] bytes = DataDrivenScreenMessage.json(value.form).toString().getBytes(StandardCharsets.UTF_8);
                // Throwing here happens after the header fields and presence flag are already in
                // the buffer, but before any length prefix is written.
                if (bytes.length > MAX_BYTES) throw new IllegalArgumentException("Data-driven screen exceeds the payload limit");
                Types.VAR_INT.writePrimitive(buffer, bytes.length);
                buffer.writeBytes(bytes);
            }
        }
    };

    /**
     * Runs for every construction, including the one in TYPE.read, so a negative screen or
     * acknowledged value decoded from the wire fails here with IllegalArgumentException.
     */
    public DataDrivenScreenMessage {
        if (screen < 0 || acknowledged < 0) throw new IllegalArgumentException("Invalid data-driven screen message");
    }

    /**
     * Builds the top-level object that form reads back; these key names must stay in step with
     * form and with the per-element keys in both elements methods.
     */
    static JsonObject json(final DataDrivenScreenUi.Form form) {
        final JsonObject object = new JsonObject();
        object.addProperty("title", form.title());
        object.addProperty("color_mode", form.colorMode());
        // A null close binding becomes JSON null, which binding(JsonElement) maps back to null
        // because it is not an object.
        object.add("close", binding(form.close()));
        object.add("elements", elements(form.elements()));
        return object;
    }

    /**
     * A missing title or color_mode becomes an empty string and a missing elements array an empty
     * list, so {} decodes to an empty form; top-level elements start at depth 0.
     */
    static DataDrivenScreenUi.Form form(final JsonObject object) {
        return new DataDrivenScreenUi.Form(string(object, "title"), elements(object.getAsJsonArray("elements"), 0), binding(object.get("close")), string(object, "color_mode"));
    }

    /**
     * Tags each element with a "type" string that selects the matching case in elements(JsonArray,
     * int). Row and Scroll recurse into their children, so nesting becomes nested arrays.
     */
    private static JsonArray elements(final List<DataDrivenScreenUi.Element> elements) {
        final JsonArray array = new JsonArray();
        for (final DataDrivenScreenUi.Element element : elements) {
            final JsonObject object = new JsonObject();
            switch (element) {
                case DataDrivenScreenUi.Text text -> {
                    object.addProperty("type", "text");
                    object.addProperty("text", text.text());
                    object.addProperty("header", text.header());
                    object.addProperty("style_id", text.styleId());
                }
                case DataDrivenScreenUi.Divider ignored -> object.addProperty("type", "divider");
                case DataDrivenScreenUi.Spacing ignored -> object.addProperty("type", "spacing");
                case DataDrivenScreenUi.Button button -> {
                    object.addProperty("type", "button");
                    object.addProperty("label", button.label());
                    object.addProperty("tooltip", button.tooltip());
                    object.add("action", binding(button.action()));
                    object.addProperty("closes", button.closes());
                    object.addProperty("disabled", button.disabled());
                    object.addProperty("image_src", button.imageSrc());
                    object.addProperty("image_pack", button.imagePack());
                    object.addProperty("horizontal", button.horizontal());
                }
                case DataDrivenScreenUi.Toggle toggle -> {
                    object.addProperty("type", "toggle");
                    object.addProperty("label", toggle.label());
                    object.addProperty("description", toggle.description());
                    object.add("binding", binding(toggle.binding()));
                    object.addProperty("value", toggle.value());
                    object.addProperty("disabled", toggle.disabled());
                }
                case DataDrivenScreenUi.Slider slider -> {
                    object.addProperty("type", "slider");
                    object.addProperty("label", slider.label());
                    object.addProperty("description", slider.description());
                    object.add("binding", binding(slider.binding()));
                    object.addProperty("value", slider.value());
                    object.addProperty("min", slider.min());
                    object.addProperty("max", slider.max());
                    object.addProperty("step", slider.step());
                    object.addProperty("disabled", slider.disabled());
                    object.addProperty("fixed_format_digits", slider.fixedFormatDigits());
                }
                case DataDrivenScreenUi.Dropdown dropdown -> {
                    object.addProperty("type", "dropdown");
                    object.addProperty("label", dropdown.label());
                    object.addProperty("description", dropdown.description());
                    object.add("binding", binding(dropdown.binding()));
                    object.addProperty("value", dropdown.value());
                    // Each option is written as a label/value pair; on read, a list of more than
                    // 1024 options is refused.
                    final JsonArray options = new JsonArray();
                    for (final DataDrivenScreenUi.Option option : dropdown.options()) {
                        final JsonObject entry = new JsonObject();
                        entry.addProperty("label", option.label());
                        entry.addProperty("value", option.value());
                        options.add(entry);
                    }
                    object.add("options", options);
                    object.addProperty("disabled", dropdown.disabled());
                }
                case DataDrivenScreenUi.TextField field -> {
                    object.addProperty("type", "text_field");
                    object.addProperty("label", field.label());
                    object.addProperty("description", field.description());
                    object.add("binding", binding(field.binding()));
                    object.addProperty("value", field.value());
                    object.addProperty("disabled", field.disabled());
                }
                case DataDrivenScreenUi.Image image -> {
                    object.addProperty("type", "image");
                    object.addProperty("src", image.src());
                    object.addProperty("pack", image.pack());
                    object.addProperty("width", image.width());
                    object.addProperty("tooltip", image.tooltip());
                    object.add("action", binding(image.action()));
                    object.addProperty("clickable", image.clickable());
                }
                case DataDrivenScreenUi.Row row -> {
                    object.addProperty("type", "row");
                    object.add("children", elements(row.children()));
                }
                case DataDrivenScreenUi.Scroll scroll -> {
                    object.addProperty("type", "scroll");
                    object.add("children", elements(scroll.children()));
                }
            }
            array.add(object);
        }
        return array;
    }

    /**
     * Decodes an element array, where depth counts how many row or scroll containers enclose it. A
     * null array, which getAsJsonArray returns when the key is absent, gives an empty list.
     */
    private static List<DataDrivenScreenUi.Element> elements(final JsonArray array, final int depth) {
        if (array == null) return List.of();
        // Arrays at depth 0 through 16 are accepted, and each array at any level may hold at most
        // 512 entries. Example: a row's children are decoded at depth 1, so the children of the
        // 17th nested container are at depth 17 and throw.
        if (depth > 16 || array.size() > 512) throw new IllegalArgumentException("Data-driven screen is too large");
        final List<DataDrivenScreenUi.Element> elements = new ArrayList<>(array.size());
        for (final JsonElement entry : array) {
            // Each entry must be a JSON object; for anything else Gson's getAsJsonObject throws
            // IllegalStateException.
            final JsonObject object = entry.getAsJsonObject();
            // A missing or non-primitive type reads as the empty string and falls to default, so
            // untyped entries are rejected, not skipped.
            elements.add(switch (string(object, "type")) {
                case "text" -> new DataDrivenScreenUi.Text(string(object, "text"), bool(object, "header"), string(object, "style_id"));
                case "divider" -> new DataDrivenScreenUi.Divider();
                case "spacing" -> new DataDrivenScreenUi.Spacing();
                case "button" -> new DataDrivenScreenUi.Button(string(object, "label"), string(object, "tooltip"), binding(object.get("action")), bool(object, "closes"), bool(object, "disabled"), string(object, "image_src"), string(object, "image_pack"), bool(object, "horizontal"));
                case "toggle" -> new DataDrivenScreenUi.Toggle(string(object, "label"), string(object, "description"), binding(object.get("binding")), bool(object, "value"), bool(object, "disabled"));
                // fixed_format_digits is read as a double and truncated toward zero by the cast,
                // so 2.9 becomes 2; absent numbers become 0.
                case "slider" -> new DataDrivenScreenUi.Slider(string(object, "label"), string(object, "description"), binding(object.get("binding")), number(object, "value"), number(object, "min"), number(object, "max"), number(object, "step"), bool(object, "disabled"), (int) number(object, "fixed_format_digits"));
                case "dropdown" -> {
                    final List<DataDrivenScreenUi.Option> options = new ArrayList<>();
                    // A missing options key gives null and an empty option list; the 1024 cap
                    // applies to this list, apart from the 512-entry cap on element arrays.
                    final JsonArray entries = object.getAsJsonArray("options");
                    if (entries != null) {
                        if (entries.size() > 1024) throw new IllegalArgumentException("Too many dropdown options");
                        for (final JsonElement option : entries) {
                            options.add(new DataDrivenScreenUi.Option(string(option.getAsJsonObject(), "label"), number(option.getAsJsonObject(), "value")));
                        }
                    }
                    // List.copyOf makes the option list unmodifiable, as the final copy does for
                    // the element list.
                    yield new DataDrivenScreenUi.Dropdown(string(object, "label"), string(object, "description"), binding(object.get("binding")), number(object, "value"), List.copyOf(options), bool(object, "disabled"));
                }
                case "text_field" -> new DataDrivenScreenUi.TextField(string(object, "label"), string(object, "description"), binding(object.get("binding")), string(object, "value"), bool(object, "disabled"));
                case "image" -> new DataDrivenScreenUi.Image(string(object, "src"), string(object, "pack"), number(object, "width"), string(object, "tooltip"), binding(object.get("action")), bool(object, "clickable"));
                // Children are decoded one level deeper, which is what the depth check counts.
                case "row" -> new DataDrivenScreenUi.Row(elements(object.getAsJsonArray("children"), depth + 1));
                case "scroll" -> new DataDrivenScreenUi.Scroll(elements(object.getAsJsonArray("children"), depth + 1));
                default -> throw new IllegalArgumentException("Unknown data-driven screen element");
            });
        }
        return List.copyOf(elements);
    }

    /**
     * A null binding returns Java null, which JsonObject.add stores as JSON null; the fields use
     * the short keys store, property and path.
     */
    private static JsonElement binding(final DataDrivenScreenUi.Binding binding) {
        if (binding == null) return null;
        final JsonObject object = new JsonObject();
        object.addProperty("store", binding.dataStore());
        object.addProperty("property", binding.property());
        object.addProperty("path", binding.path());
        return object;
    }

    /**
     * Anything but a JSON object, including an absent key or JSON null, decodes to no binding; an
     * object with missing fields gives a binding with empty strings.
     */
    private static DataDrivenScreenUi.Binding binding(final JsonElement element) {
        if (element == null || !element.isJsonObject()) return null;
        final JsonObject object = element.getAsJsonObject();
        return new DataDrivenScreenUi.Binding(string(object, "store"), string(object, "property"), string(object, "path"));
    }

    /**
     * Any primitive is accepted and returned as text, so the number 3 becomes "3" and true becomes
     * "true"; an absent key, null, array or object gives "".
     */
    private static String string(final JsonObject object, final String key) {
        final JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    /**
     * Only the boolean true, or a string equal to "true" in any letter case, gives true; a number
     * such as 1 gives false, since Gson parses a non-boolean primitive's text.
     */
    private static boolean bool(final JsonObject object, final String key) {
        final JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsBoolean();
    }

    /**
     * Only numeric primitives are read; a numeric string such as "5", a boolean or an absent key
     * gives 0.
     */
    private static double number(final JsonObject object, final String key) {
        final JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber() ? value.getAsDouble() : 0D;
    }

}
