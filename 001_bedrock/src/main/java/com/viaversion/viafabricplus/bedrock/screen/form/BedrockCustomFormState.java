/*
 * Keeps an open custom form's values in a private deep copy of the form JSON, writing each edit
 * into the element's "default". A resolver turns that copy into scene JSON, parsed into a
 * BedrockFormScene. Both are cached until the next edit clears them. The controller reads and
 * writes text and sliders through the Inputs methods, while expand, select and toggle handle
 * dropdowns and toggles. response reads the same defaults back as the Bedrock answer array.
 */
package com.viaversion.viafabricplus.bedrock.screen.form;

import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiController;
import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonNull;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import net.draberia.viabedrock.api.resourcepack.ui.ServerFormUi;
import net.minecraft.nbt.CompoundTag;

/**
 * The values of a custom form's elements while it is open. Every edit is written into a copy of
 * the form as that element's "default", so resolving the copy again shows the form as edited; an
 * open dropdown carries "expanded". The answer is the Bedrock response: a JSON array with one
 * value per element (null for labels, headers and dividers).
 */
final class BedrockCustomFormState implements NativeUiController.Inputs {
    /** Bedrock puts no limit on text inputs; this keeps one typed field within a packet. */
    private static final int MAX_TEXT = 32_767;
    private final ServerFormUi resolver;
    /**
     * The deep copy keeps edits off the caller's JSON.
     */
    private final JsonObject form;
    /**
     * Shares the array inside the copy, so editing an element edits form. Without a content array
     * it is an empty array outside form, and every index is invalid.
     */
    private final JsonArray content;
    /**
     * Starts as the scene handed in, which may be null; it is then resolved on the first scene()
     * call.
     */
    private JsonObject resolved;
    private BedrockFormScene scene;

    BedrockCustomFormState(final ServerFormUi resolver, final JsonObject form, final JsonObject scene) {
        this.resolver = resolver;
        this.form = form.deepCopy();
        this.content = this.form.has("content") && this.form.get("content").isJsonArray() ? this.form.getAsJsonArray("content") : new JsonArray();
        this.resolved = scene;
    }

    /** The scene for the current values, resolved again after an edit. */
    BedrockFormScene scene() {
        if (scene == null) {
            // Resolves only when there is no cached JSON, so an unedited form reuses the
            // constructor's scene. A resolver that still gives null makes the form unsupported.
            if (resolved == null) resolved = resolver.resolve(form);
            if (resolved == null) throw new IllegalArgumentException("Unsupported native form");
            scene = BedrockFormScene.parse(resolved.toString());
        }
        return scene;
    }

    private void changed() {
        // Dropping both caches makes the next scene() resolve the edited copy again.
        resolved = null;
        scene = null;
    }

    private JsonObject element(final int index) {
        // Rejects out-of-range indices and non-object entries, such as a bare string in content.
        if (index < 0 || index >= content.size() || !content.get(index).isJsonObject()) {
            throw new IllegalArgumentException("Invalid custom form element " + index);
        }
        return content.get(index).getAsJsonObject();
    }

    String type(final int index) {
        final JsonElement type = element(index).get("type");
        return type != null && type.isJsonPrimitive() ? type.getAsString() : "";
    }

    /** Opens a closed dropdown and closes an open one. */
    void expand(final int index) {
        final JsonObject element = element(index);
        element.addProperty("expanded", !(element.has("expanded") && element.get("expanded").getAsBoolean()));
        changed();
    }

    /** Picks a dropdown option (or a step) and closes the dropdown. */
    void select(final int index, final int option) {
        final JsonObject element = element(index);
        final JsonArray options = options(element);
        if (option < 0 || option >= options.size()) throw new IllegalArgumentException("Invalid custom form option " + option);
        element.addProperty("default", option);
        // Removing "expanded" closes the dropdown once an option is picked.
        element.remove("expanded");
        changed();
    }

    void toggle(final int index) {
        final JsonObject element = element(index);
        // A missing or non-primitive default counts as false, so the first toggle sets true.
        element.addProperty("default", !bool(element));
        changed();
    }

    @Override
    public boolean isSlider(final int index) {
        final String type = type(index);
        return type.equals("slider") || type.equals("step_slider");
    }

    /** Moves a slider by delta steps, kept within its range. */
    @Override
    public void adjust(final int index, final int delta) {
        final JsonObject element = element(index);
        if (type(index).equals("step_slider")) {
            final int last = options(element).size() - 1;
            // The long sum cannot overflow. The result stays within 0 to the last step, and with
            // no steps it is 0. For example, default 2, delta +5 and four steps give 3.
            element.addProperty("default", Math.clamp((long) integer(element) + delta, 0, Math.max(0, last)));
        } else {
            final float step = step(element);
            // The value moves delta steps, then is clamped to min..max, with each missing bound
            // read as 0. Math.clamp throws when min is above max.
            element.addProperty("default", Math.clamp(number(element) + delta * step, number(element, "min", 0), number(element, "max", 0)));
        }
        changed();
    }

    /** Sets a slider from a fraction of its track, snapped to its steps. */
    @Override
    public void slide(final int index, final double value) {
        final JsonObject element = element(index);
        final double fraction = Math.clamp(value, 0, 1);
        if (type(index).equals("step_slider")) {
            // Rounds the fraction onto step indices: five steps at 0.6 give round(0.6 × 4) = 2.
            element.addProperty("default", (int) Math.round(fraction * Math.max(0, options(element).size() - 1)));
        } else {
            final float min = number(element, "min", 0), max = number(element, "max", 0), step = step(element);
            final float raw = min + (float) fraction * (max - min);
            // Snaps to the nearest step from min. With min 0, max 10, step 3 and fraction 0.5, raw
            // is 5, 5/3 rounds to 2, and the value is 6. Ordering the bounds keeps a reversed
            // range valid.
            element.addProperty("default", Math.clamp(min + Math.round((raw - min) / step) * step, Math.min(min, max), Math.max(min, max)));
        }
        changed();
    }

    @Override
    public int maxLength(final int index) {
        // One limit for every element, whatever its type.
        return MAX_TEXT;
    }

    @Override
    public String text(final int index) {
        final JsonElement value = element(index).get("default");
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    @Override
    public String placeholder(final int index) {
        final JsonElement value = element(index).get("placeholder");
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    @Override
    public boolean setText(final int index, final String text) {
        // Only "input" elements take text, and length is counted in UTF-16 units. A false return
        // for rejected or unchanged text tells the caller no new scene is needed.
        if (!type(index).equals("input") || text.length() > MAX_TEXT || text.equals(text(index))) return false;
        element(index).addProperty("default", text);
        changed();
        return true;
    }

    /** {"response": the Bedrock answer array as JSON}. */
    CompoundTag response() {
        final JsonArray values = new JsonArray();
        for (int index = 0; index < content.size(); index++) {
            // Gives one value per content entry, so [label, input "hi", toggle] answers
            // [null,"hi",false]. A dropdown with no default answers 0, and a slider with no
            // default answers its min.
            final JsonObject element = element(index);
            values.add(switch (type(index)) {
                case "input" -> new JsonPrimitive(text(index));
                case "toggle" -> new JsonPrimitive(bool(element));
                case "slider" -> new JsonPrimitive(number(element));
                case "dropdown", "step_slider" -> new JsonPrimitive(integer(element));
                default -> JsonNull.INSTANCE;
            });
        }
        final CompoundTag result = new CompoundTag();
        result.putString("response", values.toString());
        return result;
    }

    private static JsonArray options(final JsonObject element) {
        // A present "options" key wins even when it is not an array, which then gives no options.
        // Only without it is "steps" read.
        final JsonElement options = element.has("options") ? element.get("options") : element.get("steps");
        return options != null && options.isJsonArray() ? options.getAsJsonArray() : new JsonArray();
    }

    private static boolean bool(final JsonObject element) {
        final JsonElement value = element.get("default");
        return value != null && value.isJsonPrimitive() && value.getAsBoolean();
    }

    private static int integer(final JsonObject element) {
        final JsonElement value = element.get("default");
        return value != null && value.isJsonPrimitive() ? value.getAsInt() : 0;
    }

    private static float number(final JsonObject element) {
        final JsonElement value = element.get("default");
        // With no default, a slider sits at its min, or at 0 when min is missing too.
        return value != null && value.isJsonPrimitive() ? value.getAsFloat() : number(element, "min", 0);
    }

    private static float number(final JsonObject element, final String key, final float fallback) {
        final JsonElement value = element.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsFloat() : fallback;
    }

    /** A missing or non-positive step is 1. */
    private static float step(final JsonObject element) {
        // A missing, zero or negative step becomes 1, which keeps the division in slide from
        // failing.
        final float step = number(element, "step", 1);
        return step > 0 ? step : 1;
    }
}
