/*
 * Holds the typed text of an action form's edit boxes and serves it through the Inputs interface
 * that the UI controller calls. parse walks the scene JSON once and records one field per input
 * index with its limit, placeholder and starting text. setText edits those fields while the form
 * is open, and response turns them into the answer array. The interface's slider calls throw,
 * since an action form has no sliders.
 */
package com.viaversion.viafabricplus.bedrock.screen.form;

import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiController;
import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonNull;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.nbt.CompoundTag;

/**
 * The text typed into the edit boxes of an action form scene (each edit box names its slot with
 * "input": {"index": n}). Submit sends them all; an action form without edit boxes has none.
 */
final class BedrockActionFormText implements NativeUiController.Inputs {
    /** The edit box limit when the scene sets no max_length. */
    private static final int DEFAULT_MAX_LENGTH = 256;
    /**
     * Keyed by input index and always a TreeMap from parse, which response relies on for its cast
     * and its lastKey.
     */
    private final Map<Integer, Field> fields;

    private BedrockActionFormText(final Map<Integer, Field> fields) {
        this.fields = fields;
    }

    private static final class Field {
        final int maxLength;
        final String placeholder;
        String text;

        Field(final int maxLength, final String placeholder, final String text) {
            this.maxLength = maxLength;
            this.placeholder = placeholder;
            this.text = text;
        }
    }

    static BedrockActionFormText parse(final String scene) {
        final Map<Integer, Field> fields = new TreeMap<>();
        // The scene must be an object with a "root" object, or parsing throws.
        collect(JsonParser.parseString(scene).getAsJsonObject().getAsJsonObject("root"), fields);
        return new BedrockActionFormText(fields);
    }

    private static void collect(final JsonObject node, final Map<Integer, Field> fields) {
        final JsonElement input = node.get("input");
        if ("edit_box".equals(BedrockFormScene.string(node, "type", "")) && input != null && input.isJsonObject()) {
            // intValueExact throws on a fractional index or one outside the int range.
            final int index = input.getAsJsonObject().get("index").getAsBigDecimal().intValueExact();
            final JsonElement max = node.get("max_length");
            // putIfAbsent keeps the first edit box met in depth-first order for an index; a
            // missing or non-primitive max_length falls back to 256.
            fields.putIfAbsent(index, new Field(max != null && max.isJsonPrimitive() ? max.getAsInt() : DEFAULT_MAX_LENGTH,
                BedrockFormScene.string(node, "place_holder_text", ""), BedrockFormScene.string(node, "text", "")));
        }
        final JsonElement children = node.get("children");
        if (children != null && children.isJsonArray()) {
            // Each child must be a JSON object, or getAsJsonObject throws.
            for (final JsonElement child : children.getAsJsonArray()) collect(child.getAsJsonObject(), fields);
        }
    }

    private Field field(final int index) {
        final Field field = fields.get(index);
        if (field == null) throw new IllegalArgumentException("Invalid action form input " + index);
        return field;
    }

    @Override
    public int maxLength(final int index) {
        return field(index).maxLength;
    }

    @Override
    public String text(final int index) {
        return field(index).text;
    }

    @Override
    public String placeholder(final int index) {
        return field(index).placeholder;
    }

    /** The scene does not show the text itself, so no refresh is needed: false. */
    @Override
    public boolean setText(final int index, final String text) {
        final Field field = field(index);
        // Length counts code points, so a surrogate pair counts as one. Text over the limit is
        // dropped without error, and the old text stays.
        if (text.codePointCount(0, text.length()) <= field.maxLength) field.text = text;
        return false;
    }

    @Override
    public boolean isSlider(final int index) {
        return false;
    }

    @Override
    public void slide(final int index, final double value) {
        throw new IllegalArgumentException("Action forms have no sliders");
    }

    @Override
    public void adjust(final int index, final int delta) {
        throw new IllegalArgumentException("Action forms have no sliders");
    }

    /** {"response": a JSON array of the texts by input index, null where no edit box has it}. */
    CompoundTag response() {
        final JsonArray values = new JsonArray();
        // Indices run from 0 to the highest one, so gaps answer null. Edit boxes at 0 and 2
        // holding "a" and "c" give ["a",null,"c"], and no edit boxes give [].
        final int size = fields.isEmpty() ? 0 : ((TreeMap<Integer, Field>) fields).lastKey() + 1;
        for (int index = 0; index < size; index++) {
            final Field field = fields.get(index);
            if (field == null) values.add(JsonNull.INSTANCE);
            else values.add(field.text);
        }
        final CompoundTag result = new CompoundTag();
        result.putString("response", values.toString());
        return result;
    }
}
