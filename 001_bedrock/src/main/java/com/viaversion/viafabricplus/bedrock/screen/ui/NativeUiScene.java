/*
 * Parses a native UI scene from JSON into an immutable tree of Node records. It rejects formats
 * other than 1 and 2, visible controls of unknown type, and trees deeper than 64 levels or larger
 * than MAX_NODES. Both public parse entry points end in the private parser, which checks the
 * format and walks the root recursively through node, sharing one counter across the whole walk.
 * Each Node keeps its own JSON object, with the children array removed, as mutable properties.
 * Those properties are read through a lazily built PropertyIndex and written through set, which
 * keeps that index in step. validateVisibleControls repeats the control check on an existing tree.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.viaversion.viafabricplus.bedrock.json.GsonTrees;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public record NativeUiScene(Node root) {
    /**
     * Control types accepted on visible nodes; "custom" is further limited to the renderers the
     * caller supplies.
     */
    private static final Set<String> TYPES = Set.of("screen", "panel", "label", "image",
        "button", "toggle", "stack_panel", "grid", "scroll_view", "scrollbar_box",
        "scroll_track", "collection_panel", "factory", "custom",
        "slider", "slider_box", "edit_box", "input_panel");

    public static NativeUiScene parse(String json, Set<String> renderers) {
        return parse(JsonParser.parseString(json).getAsJsonObject(), renderers);
    }

    /**
     * Accepts a shaded-library tree and converts it with GsonTrees.toMinecraft into the
     * com.google.gson tree that the private parser reads.
     */
    public static NativeUiScene parse(JsonObject scene, Set<String> renderers) {
        return parse(GsonTrees.toMinecraft(scene).getAsJsonObject(), renderers);
    }

    private static NativeUiScene parse(com.google.gson.JsonObject scene, Set<String> renderers) {
        // intValueExact rejects fractional or out-of-range values such as 1.5 with an
        // ArithmeticException instead of truncating them to a supported format.
        final int format = scene.get("format").getAsBigDecimal().intValueExact();
        if (format != 1 && format != 2) throw new IllegalArgumentException("Unsupported native UI format");
        // The one-element array is a counter shared by every recursive call, so MAX_NODES limits
        // the whole tree, not one branch.
        return new NativeUiScene(node(scene.getAsJsonObject("root"), 0, new int[1], true, renderers));
    }

    public static void validateVisibleControls(Node node, Set<String> renderers) {
        validateVisibleControls(node, true, renderers);
    }

    private static void validateVisibleControls(Node node, boolean inheritedVisible, Set<String> renderers) {
        // Visibility is inherited: a hidden or ignored ancestor hides the whole subtree, and
        // unsupported types inside a hidden subtree are not rejected.
        final boolean visible = inheritedVisible && node.flag("visible", true) && !node.flag("ignored", false);
        if (visible && (!TYPES.contains(node.type()) || node.type().equals("custom") && !renderers.contains(node.string("renderer", "")))) {
            throw new IllegalArgumentException("Unsupported native UI control: " + node.type());
        }
        for (final Node child : node.children()) validateVisibleControls(child, visible, renderers);
    }

    static final int MAX_NODES = 32_768;

    private static Node node(com.google.gson.JsonObject value, int depth, int[] count, boolean inheritedVisible, Set<String> renderers) {
        // The root has depth 0, so up to 65 nested levels pass. Nodes are counted before the
        // visibility check, so hidden ones count toward the limit too.
        if (depth > 64 || ++count[0] > MAX_NODES) throw new IllegalArgumentException("Native UI scene exceeds layout limits");
        // A node without a type string is treated as a panel.
        final String type = string(value, "type", "panel");
        final boolean visible = inheritedVisible && flag(value, "visible", true) && !flag(value, "ignored", false);
        // Example: a visible custom node whose renderer is "chart" passes only if "chart" is in
        // renderers; a missing renderer is tested as the empty string.
        if (visible && (!TYPES.contains(type) || type.equals("custom") && !renderers.contains(string(value, "renderer", "")))) {
            throw new IllegalArgumentException("Unsupported native UI control: " + type);
        }
        final List<Node> children = new ArrayList<>();
        if (value.has("children")) {
            for (final JsonElement child : value.getAsJsonArray("children")) {
                children.add(node(child.getAsJsonObject(), depth + 1, count, visible, renderers));
            }
        }
        // The node keeps the very object it was parsed from, so removing children here changes the
        // object passed in; what remains are the control's own keys.
        final com.google.gson.JsonObject properties = value;
        properties.remove("children");
        // A missing action is stored as Integer.MIN_VALUE, which interactive reads as no action; a
        // fractional action throws.
        final int action = value.has("action")
            ? value.get("action").getAsBigDecimal().intValueExact() : Integer.MIN_VALUE;
        return new Node(string(value, "name", ""), type, properties, List.copyOf(children), action);
    }

    public static String string(com.google.gson.JsonObject properties, String key, String fallback) {
        return string(properties.get(key), fallback);
    }

    /**
     * Any primitive counts, so a number or boolean comes back as its string form; arrays, objects
     * and JSON null give the fallback.
     */
    private static String string(JsonElement value, String fallback) {
        return value != null && value.isJsonPrimitive() ? value.getAsString() : fallback;
    }

    static boolean flag(com.google.gson.JsonObject properties, String key, boolean fallback) {
        return flag(properties.get(key), fallback);
    }

    // Integral numbers count as true when nonzero; fractional or out-of-range numbers use the fallback.
    private static boolean flag(JsonElement value, boolean fallback) {
        if (value == null || !value.isJsonPrimitive()) return fallback;
        final var primitive = value.getAsJsonPrimitive();
        if (primitive.isBoolean()) return primitive.getAsBoolean();
        if (!primitive.isNumber()) return fallback;
        final String encoded = primitive.getAsString();
        // Fast path: a plain integer of at most 18 digits is below 2^63, so it only needs a scan
        // for a nonzero digit; for example "007" is true and "-000" is false.
        if (encoded.indexOf('.') < 0 && encoded.indexOf('e') < 0 && encoded.indexOf('E') < 0) {
            final int start = !encoded.isEmpty() && (encoded.charAt(0) == '-' || encoded.charAt(0) == '+') ? 1 : 0;
            if (encoded.length() > start && encoded.length() - start <= 18) {
                boolean nonzero = false;
                boolean digits = true;
                for (int i = start; i < encoded.length() && digits; i++) {
                    final char ch = encoded.charAt(i);
                    digits = ch >= '0' && ch <= '9';
                    nonzero |= ch != '0';
                }
                if (digits) return nonzero;
            }
            // Longer integers go through BigInteger. Up to 64 bits are accepted when positive and
            // 63 when negative, so 2^64 (bitLength 65) falls back. Text that is not a valid
            // integer falls back via the caught exception.
            try {
                final BigInteger integer = new BigInteger(encoded);
                if (integer.bitLength() > (integer.signum() < 0 ? 63 : 64)) return fallback;
                return integer.signum() != 0;
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
        return fallback;
    }

    /**
     * A parsed control. index caches property lookups, and because every PropertyIndex equals
     * every other, it never affects record equality or hash codes.
     */
    public record Node(String name, String type, com.google.gson.JsonObject properties, List<Node> children,
                       int action, PropertyIndex index) {
        public Node(String name, String type, com.google.gson.JsonObject properties, List<Node> children, int action) {
            this(name, type, properties, children, action, new PropertyIndex());
        }

        public boolean has(String key) {
            return get(key) != null;
        }

        /**
         * Handing out the mutable object lets callers change it unseen, so the cache is dropped on
         * each call and rebuilt on the next get.
         */
        public com.google.gson.JsonObject properties() {
            index.invalidate();
            return properties;
        }

        public JsonElement get(String key) {
            return index.get(properties, key);
        }

        public void set(String key, boolean value) {
            set(key, new JsonPrimitive(value));
        }

        public void set(String key, Number value) {
            set(key, new JsonPrimitive(value));
        }

        private void set(String key, JsonPrimitive value) {
            // Writing an equal value is skipped, leaving the object and the cache untouched.
            if (value.equals(get(key))) return;
            properties.add(key, value);
            index.put(properties, key, value);
        }

        public String string(String key, String fallback) {
            return NativeUiScene.string(get(key), fallback);
        }

        public float number(String key, float fallback) {
            final JsonElement value = get(key);
            // Strings, booleans and absent keys give the fallback; a number too large for a float
            // becomes infinite and is rejected below.
            if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) return fallback;
            final float result = value.getAsFloat();
            if (!Float.isFinite(result)) throw new IllegalArgumentException("Non-finite native UI property");
            return result;
        }

        public boolean flag(String key, boolean fallback) {
            return NativeUiScene.flag(get(key), fallback);
        }

        /**
         * A node counts as interactive if it is a toggle, has an action, or carries any of the
         * listed keys, whatever their values.
         */
        public boolean interactive() {
            return type.equals("toggle") || action != Integer.MIN_VALUE || has("input") || has("command")
                || has("recipe_actions") || has("inventory_actions") || has("inventory_command")
                || has("url");
        }

        public boolean scroll() { return type.equals("scroll_view"); }
    }

    /**
     * Caches a Node's properties by name. It only notices changes in the key count, so replaced
     * values must go through put or be preceded by invalidate.
     */
    public static final class PropertyIndex {
        private Map<String, JsonElement> values;

        JsonElement get(com.google.gson.JsonObject properties, String key) {
            Map<String, JsonElement> values = this.values;
            // Rebuilding when the sizes differ catches keys added or removed outside the cache; a
            // same-size replacement is not detected here.
            if (values == null || values.size() != properties.size()) {
                values = HashMap.newHashMap(properties.size());
                for (final Map.Entry<String, JsonElement> entry : properties.entrySet()) {
                    values.put(entry.getKey(), entry.getValue());
                }
                this.values = values;
            }
            return values.get(key);
        }

        void invalidate() { values = null; }

        void put(com.google.gson.JsonObject properties, String key, JsonElement value) {
            // Example: with 3 cached keys and a new key just added, 3 + 1 equals the object's 4
            // entries, so the entry is stored. Any other mismatch means the object changed
            // elsewhere, and the cache is dropped.
            if (values == null || values.size() + (values.containsKey(key) ? 0 : 1) != properties.size()) values = null;
            else values.put(key, value);
        }

        @Override public boolean equals(Object other) { return other instanceof PropertyIndex; }
        @Override public int hashCode() { return 0; }
        @Override public String toString() { return "PropertyIndex"; }
    }
}
