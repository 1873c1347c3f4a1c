/*
 * Turns a server form into a scene by resolving the long or custom form screen of the UI program.
 * The controller supplies the form's text as fixed values and its buttons or content elements as
 * collection rows. resolve copies the form, reshapes a modal form into two buttons, resolves it
 * and returns the scene with the copy as fallback, or null on any failure or when it is too large.
 * presentation reads a resolved scene back: the caption of each tagged button by response index
 * from the root tree, and the title and content from the fallback.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Resolves a server form (the Bedrock form JSON: type "form" with buttons, or "custom_form" with
 * content elements) through server_form.json. Buttons form the form_buttons collection and custom
 * elements the custom_form collection; a button node gets its response index as "action", an
 * element node its index as "input": {"index"}.
 */
public final class ServerFormUi {

    /**
     * Host control names; resolve picks the custom one only for a custom_form and the long one for
     * every other type.
     */
    static final String LONG_FORM = "server_form.long_form";
    static final String CUSTOM_FORM = "server_form.custom_form";

    private final JsonUiProgram program;

    public ServerFormUi(final JsonUiProgram program) {
        this.program = program;
    }

    public JsonObject resolve(final JsonObject form) {
        // Without a loader check, every URL image counts as loaded.
        return this.resolve(form, url -> true);
    }

    /**
     * {format: 1, root, fallback: the form, force_render_below}, or null when the program has no
     * such form screen, a template is missing, the scene exceeds JsonUiProgram.MAX_PAYLOAD_BYTES
     * or resolving fails. A button image from a URL shows only once loaded accepts it.
     */
    public JsonObject resolve(final JsonObject form, final Predicate<String> loaded) {
        // Any runtime exception from malformed form JSON or from resolution turns into null, so
        // callers see one failure signal.
        try {
            final boolean custom = "custom_form".equals(JsonUiProgram.string(form, "type"));
            final String host = custom ? CUSTOM_FORM : LONG_FORM;
            if (!this.program.defines(host)) return null;
            // The copy is what gets reshaped and sent as fallback, so the caller's form object is
            // not modified.
            final JsonObject shown = form.deepCopy();
            // A modal form's button1 and button2 are shown, and kept in the fallback, as its buttons 0
            // and 1.
            if ("modal".equals(JsonUiProgram.string(form, "type"))) {
                final JsonArray buttons = new JsonArray();
                // button1 comes before button2, so their response indexes are 0 and 1; a missing
                // one gets empty text.
                for (final String button : List.of("button1", "button2")) {
                    final JsonObject entry = new JsonObject();
                    entry.addProperty("text", JsonUiProgram.string(form, button));
                    buttons.add(entry);
                }
                shown.add("buttons", buttons);
            }
            final JsonUiProgram.Resolution resolution = this.program.resolve(host, new Controller(shown, custom, loaded));
            // Unlike the NPC screens, an incomplete resolution yields null here rather than an
            // exception.
            if (resolution.root() == null || !resolution.missingTemplates().isEmpty()) return null;
            final JsonObject scene = new JsonObject();
            scene.addProperty("format", 1);
            scene.add("root", resolution.root());
            scene.add("fallback", shown);
            scene.addProperty("force_render_below", resolution.forceRenderBelow());
            // The limit applies to the UTF-8 bytes of the whole serialized scene, fallback
            // included; a non-ASCII title counts several bytes per character.
            return scene.toString().getBytes(StandardCharsets.UTF_8).length <= JsonUiProgram.MAX_PAYLOAD_BYTES ? scene : null;
        } catch (final RuntimeException unsupported) {
            return null;
        }
    }

    /**
     * What a resolved scene shows: the form's title and content, and the caption of every visible
     * button node by response index (the first label text below it, or "").
     */
    public static Presentation presentation(final JsonObject scene) {
        final JsonObject form = scene.getAsJsonObject("fallback");
        final Map<Integer, String> buttons = new LinkedHashMap<>();
        buttons(scene.getAsJsonObject("root"), buttons);
        return new Presentation(JsonUiProgram.string(form, "title"), JsonUiProgram.string(form, "content"), buttons);
    }

    private static void buttons(final JsonObject node, final Map<Integer, String> buttons) {
        // A hidden node hides its whole subtree, so none of the buttons beneath it are listed.
        if (node.has("visible") && !node.get("visible").getAsBoolean()) return;
        // Negative actions such as the close button's -1 are skipped; for a repeated index,
        // putIfAbsent keeps the first node found depth-first.
        if (node.has("action") && node.get("action").getAsInt() >= 0) {
            buttons.putIfAbsent(node.get("action").getAsInt(), caption(node));
        }
        if (node.has("children")) node.getAsJsonArray("children").forEach(child -> buttons(child.getAsJsonObject(), buttons));
    }

    private static String caption(final JsonObject node) {
        // Returns the node's text if it is a visible label, else the first non-empty caption among
        // its children in order. A hidden label is not returned, but its children are still
        // searched, and a visible label with empty text lets the search continue.
        if ("label".equals(JsonUiProgram.string(node, "type")) && (!node.has("visible") || node.get("visible").getAsBoolean())) {
            return JsonUiProgram.string(node, "text");
        }
        if (node.has("children")) for (final JsonElement child : node.getAsJsonArray("children")) {
            final String caption = caption(child.getAsJsonObject());
            if (!caption.isEmpty()) return caption;
        }
        return "";
    }

    public record Presentation(String title, String content, Map<Integer, String> buttons) {
    }

    private static final class Controller extends HudFactoryUi {

        /**
         * Both row lists are filled once in the constructor; collection and bindings read them by
         * index afterwards.
         */
        private final List<Map<String, JsonElement>> buttons = new ArrayList<>();
        private final List<Map<String, JsonElement>> elements = new ArrayList<>();

        private Controller(final JsonObject form, final boolean custom, final Predicate<String> loaded) {
            super("", "", globals(form, custom));
            // Custom forms list content instead, so any buttons they have are ignored; a form
            // without buttons yields no rows.
            final JsonArray buttons = custom || !form.has("buttons") ? new JsonArray() : form.getAsJsonArray("buttons");
            for (final JsonElement entry : buttons) {
                final JsonObject button = entry.getAsJsonObject();
                final Map<String, JsonElement> values = new HashMap<>();
                values.put("#form_button_text", new JsonPrimitive(JsonUiProgram.string(button, "text")));
                final JsonObject image = button.getAsJsonObject("image");
                final String type = image == null ? "" : JsonUiProgram.string(image, "type");
                final String data = image == null ? "" : JsonUiProgram.string(image, "data");
                // A path image always shows, and a URL image only when loaded accepts it; any
                // other type, or empty data, hides it. E.g. a url image that is not yet loaded
                // gets texture "" and image_visible false, while its file system value stays url.
                final boolean shown = !data.isEmpty() && (type.equals("path") || type.equals("url") && loaded.test(data));
                values.put("#form_button_texture", new JsonPrimitive(shown ? data : ""));
                values.put("#form_button_texture_file_system", new JsonPrimitive(type.equals("url") ? "url" : "InUserPackage"));
                values.put("#form_button_image_visible", new JsonPrimitive(shown));
                this.buttons.add(values);
            }
            final JsonArray content = custom && form.has("content") ? form.getAsJsonArray("content") : new JsonArray();
            for (final JsonElement entry : content) {
                final JsonObject element = entry.getAsJsonObject();
                final Map<String, JsonElement> values = new HashMap<>();
                final String type = JsonUiProgram.string(element, "type");
                values.put("#custom_text", new JsonPrimitive(JsonUiProgram.string(element, "text")));
                values.put("#custom_placeholder_text", new JsonPrimitive(JsonUiProgram.string(element, "placeholder")));
                final JsonElement value = element.get("default");
                // The default is passed through as JSON, so numbers and booleans keep their type;
                // an absent or null default becomes an empty string.
                values.put("#custom_value", value == null || value.isJsonNull() ? new JsonPrimitive("") : value);
                // One visibility flag per kind, true only for the element's own type, so an
                // unlisted type leaves every flag false.
                for (final String kind : List.of("label", "header", "divider", "input", "toggle", "slider", "step_slider", "dropdown")) {
                    values.put("#" + kind + "_visible", new JsonPrimitive(kind.equals(type)));
                }
                this.elements.add(values);
            }
        }

        private static Map<String, JsonElement> globals(final JsonObject form, final boolean custom) {
            // Custom forms show their content as elements, so #form_text is empty for them; the
            // screen flags always select the desktop layout.
            return Map.of(
                "#title_text", new JsonPrimitive(JsonUiProgram.string(form, "title")),
                "#form_text", new JsonPrimitive(custom ? "" : JsonUiProgram.string(form, "content")),
                "#submit_text", new JsonPrimitive(JsonUiProgram.string(form, "submit")),
                "$desktop_screen", new JsonPrimitive(true),
                "$pocket_screen", new JsonPrimitive(false)
            );
        }

        @Override
        public String defaultCollection() {
            return "form_buttons";
        }

        @Override
        public boolean ownsCollection(final String name) {
            return name.equals("form_buttons") || name.equals("custom_form");
        }

        @Override
        public UiBindings.Collection collection(final String name, final UiBindings.Scope parent) {
            final List<Map<String, JsonElement>> rows = name.equals("form_buttons") ? this.buttons
                : name.equals("custom_form") ? this.elements : List.of();
            // Any name yields a collection; an unknown one is empty, with #collection_length 0.
            return new UiBindings.Collection(rows, Map.of("#collection_length", new JsonPrimitive(rows.size())));
        }

        @Override
        public Map<String, JsonElement> bindings(final UiBindings.Scope scope) {
            // Starts from the fixed values; a valid index in an owned collection overlays that
            // row's values, and an out-of-range index leaves only the fixed values.
            final Map<String, JsonElement> values = new HashMap<>(this.globals());
            if (scope != null && this.ownsCollection(scope.collection())) {
                final List<Map<String, JsonElement>> rows = this.collection(scope.collection(), scope.parent()).entries();
                if (scope.index() >= 0 && scope.index() < rows.size()) values.putAll(rows.get(scope.index()));
            }
            return values;
        }

        /**
         * Buttons (button nodes of a form_buttons row) answer with their row; the edit boxes,
         * toggles and sliders of a custom_form row edit its element; a button with the
         * button.submit_custom_form mapping submits.
         */
        @Override
        public void decorate(final JsonObject node, final JsonObject control, final Map<String, JsonElement> resolved,
                             final UiBindings.Scope scope) {
            final String type = JsonUiProgram.string(node, "type");
            // The branches are exclusive: a button inside a form_buttons row gets only its row
            // index, even when it also has mappings.
            if (scope != null && scope.collection().equals("form_buttons") && type.equals("button")) {
                node.addProperty("action", scope.index());
            } else if (scope != null && scope.collection().equals("custom_form")
                && List.of("edit_box", "toggle", "slider").contains(type)) {
                final JsonObject input = new JsonObject();
                input.addProperty("index", scope.index());
                node.add("input", input);
            } else if (type.equals("button") && node.has("button_mappings")) {
                for (final JsonElement mapping : node.getAsJsonArray("button_mappings")) {
                    final String target = JsonUiProgram.string(mapping.getAsJsonObject(), "to_button_id");
                    // Every mapping is checked, so one button can end up with both the submit
                    // command and action -1.
                    if (target.equals("button.submit_custom_form")) node.addProperty("command", "submit");
                    else if (target.equals("button.menu_exit")) node.addProperty("action", -1);
                }
            }
        }
    }
}
