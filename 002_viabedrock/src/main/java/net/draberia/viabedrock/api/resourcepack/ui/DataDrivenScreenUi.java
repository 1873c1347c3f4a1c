/*
 * Loads data-driven screen definitions from JSON files under a fixed root folder, with built-in
 * files layered beneath resource packs so that a later layer's definition with the same identifier
 * wins. On request it turns one definition into a tree of form element records. Resolution walks
 * the markup recursively through a per-call Evaluation, which carries the current context path,
 * the list being filled and a running element count checked against the depth and element caps.
 * Attribute values are either JSON literals or `$path`/`$relativePath` references, split into data
 * store, property, path and operation and read through the caller's Values lookup. Readable
 * attributes accept only getter references, while onClick and onChange targets accept only
 * non-getter ones.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

import net.draberia.viabedrock.api.resourcepack.ResourcePack;

/**
 * The data-driven screen definitions found under {@link #ROOT} in the built-in files and the resource packs. A
 * definition is resolved into intent-level [Form] elements; every value a binding references, including visibility
 * and flags inside the definitions, is read live through a [Values] lookup.
 */
public final class DataDrivenScreenUi {

    /**
     * Path prefix required both by the constructor's filter and by the pack scan in of; files
     * outside it are ignored.
     */
    public static final String ROOT = "ddui/root/";

    /**
     * Deepest level still walked: top-level markup nodes are at depth 0 and each children call
     * adds one, so a node at depth 65 and everything under it is dropped.
     */
    private static final int MAX_DEPTH = 64;
    /**
     * Cap on elements added per resolve; once count reaches 512, every further node is skipped on
     * entry, containers included, so the form is truncated rather than failing.
     */
    private static final int MAX_ELEMENTS = 512;
    /**
     * Component names that render nothing themselves but still have their children walked under
     * the same context.
     */
    private static final Set<String> CONTAINERS = Set.of("Panel");
    /**
     * Last path segments recognised as an operation name by reference; any other last segment
     * stays part of the path.
     */
    private static final Set<String> OPERATIONS = Set.of("getString", "getBoolean", "getNumber", "getObjectArray", "getObject", "setString", "setBoolean", "setNumber", "action", "closeAction");

    /**
     * Markup arrays keyed by description identifier, filled once in the constructor and only read
     * afterwards.
     */
    private final Map<String, JsonArray> definitions = new HashMap<>();

    /**
     * Layers are applied in list order, so for a shared identifier the last layer holding it wins;
     * within one layer the map's iteration order decides.
     */
    public DataDrivenScreenUi(final List<Map<String, byte[]>> bottomToTop) {
        // Index the definitions by their root's `description` identifier so a later layer's definition replaces
        // an earlier one.
        for (final Map<String, byte[]> files : bottomToTop) {
            files.forEach((path, bytes) -> {
                // A file of exactly 1_048_576 bytes is still read; one byte more and it is
                // skipped.
                if (!path.startsWith(ROOT) || !path.endsWith(".json") || bytes.length > 1_048_576) return; // size cap: skip oversized pack files
                try {
                    // A syntax error, or any missing key or wrong JSON type along
                    // minecraft:ui-root, description.identifier or layout.markup, throws a
                    // RuntimeException that the catch below turns into a skip.
                    final JsonObject root = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("minecraft:ui-root");
                    final String identifier = root.getAsJsonObject("description").get("identifier").getAsString();
                    // put replaces any earlier entry, which is what lets upper layers override
                    // lower ones.
                    this.definitions.put(identifier, root.getAsJsonObject("layout").getAsJsonArray("markup"));
                } catch (final RuntimeException ignored) {
                    // A malformed definition is skipped.
                }
            });
        }
    }

    /**
     * Builds the layer list with the built-in files first and then one map per pack in collection
     * order, so the last pack wins for a shared identifier.
     */
    public static DataDrivenScreenUi of(final Collection<ResourcePack> bottomToTop) {
        final List<Map<String, byte[]>> layers = new ArrayList<>();
        layers.add(JsonUiProgram.builtinFiles()); // built-in definitions form the bottom layer; packs add or override
        for (final ResourcePack pack : bottomToTop) {
            // LinkedHashMap keeps the order returned by getFilesDeep, so among duplicate
            // identifiers inside one pack the later file wins.
            final Map<String, byte[]> files = new LinkedHashMap<>();
            for (final String path : pack.content().getFilesDeep(ROOT, ".json")) {
                final byte[] bytes = pack.content().get(path);
                // Paths that yield no bytes are left out rather than failing the whole pack.
                if (bytes != null) files.put(path, bytes);
            }
            layers.add(files);
        }
        return new DataDrivenScreenUi(layers);
    }

    /**
     * Whether a screen definition is registered for the given identifier.
     */
    public boolean defines(final String screenId) {
        return this.definitions.containsKey(screenId);
    }

    /**
     * Resolves the screen's intent-level form - its title from the definition, its close `action`, and its body folded
     * from `Context` scoping, `Visibility` gating and `Context.List` repetition. Null when no definition is registered.
     */
    public Form resolve(final String screenId, final Long instanceId, final Values values, final UnaryOperator<String> text) {
        final JsonArray markup = this.definitions.get(screenId);
        if (markup == null) return null;
        // A fresh Evaluation per call means title, close action, colour mode and element count
        // never carry over between resolves, and every bound value is read at this moment.
        final Evaluation evaluation = new Evaluation(instanceId, values, text);
        for (final JsonElement node : markup) {
            // Each top-level node starts at depth 0 with the bare context "$", to which relative
            // paths are appended.
            evaluation.node(node, "$", 0);
        }
        // The root list is copied so the returned form cannot change through the evaluation; close
        // stays null when no Form.CloseButton gave a non-getter onClick.
        return new Form(evaluation.title, List.copyOf(evaluation.root), evaluation.close, evaluation.colorMode);
    }

    /**
     * A live read of the value at `dataStore.property.path`.
     */
    public interface Values {

        /**
         * Receives the parts split from a `$.store.property.path.op` reference; path is empty when
         * the reference had only store and property. Callers treat null or an unexpected type as
         * absent.
         */
        Object get(String dataStore, String property, String path);

    }

    /**
     * A resolved form target: the data store, property and path a component writes or acts on.
     */
    public record Binding(String dataStore, String property, String path) {

    }

    /**
     * The resolved form: {@code title} is taken from a leading header text, if any; {@code close} is the
     * `Form.CloseButton` action when there is one.
     */
    public record Form(String title, List<Element> elements, Binding close, String colorMode) {
        /**
         * Leaves colorMode empty, the same value a form gets when no panel set one.
         */
        public Form(String title, List<Element> elements, Binding close) {
            this(title, elements, close, "");
        }

        /**
         * Returns the leaf elements depth first in document order with Row and Scroll wrappers
         * removed; e.g. [Text, Row[Button, Scroll[Toggle]], Divider] yields Text, Button, Toggle,
         * Divider.
         */
        public List<Element> controls() {
            final List<Element> controls = new ArrayList<>();
            flatten(this.elements, controls);
            return controls;
        }

        private static void flatten(final List<Element> elements, final List<Element> controls) {
            for (final Element element : elements) {
                // Any element that is neither Row nor Scroll, including a future container kind,
                // is returned whole as a control by the default branch.
                switch (element) {
                    case Row row -> flatten(row.children(), controls);
                    case Scroll scroll -> flatten(scroll.children(), controls);
                    default -> controls.add(element);
                }
            }
        }
    }

    /**
     * Sealed, so pattern switches such as flatten work over this closed set.
     */
    public sealed interface Element permits Text, Divider, Spacing, Button, Toggle, Slider, Dropdown, TextField, Image, Row, Scroll {

    }

    /**
     * styleId is kept raw, without the text function, and is empty when absent.
     */
    public record Text(String text, boolean header, String styleId) implements Element {
        public Text(String text, boolean header) {
            this(text, header, "");
        }
    }

    public record Divider() implements Element {

    }

    public record Spacing() implements Element {

    }

    /**
     * imageSrc and imagePack are raw strings, empty when unset; horizontal is true only for a type
     * of "horizontal".
     */
    public record Button(
        String label,
        String tooltip,
        Binding action,
        boolean closes,
        boolean disabled,
        String imageSrc,
        String imagePack,
        boolean horizontal
    ) implements Element {
        /**
         * Shorthand for a button without image fields and with horizontal false.
         */
        public Button(String label, String tooltip, Binding action, boolean closes, boolean disabled) {
            this(label, tooltip, action, closes, disabled, "", "", false);
        }
    }

    public record Toggle(String label, String description, Binding binding, boolean value, boolean disabled) implements Element {

    }

    /**
     * fixedFormatDigits is -1 when the definition gives none, otherwise a value clamped to 0 to
     * 100.
     */
    public record Slider(
        String label, String description, Binding binding, double value, double min, double max, double step, boolean disabled, int fixedFormatDigits
    ) implements Element {
        public Slider(String label, String description, Binding binding, double value, double min, double max, double step, boolean disabled) {
            this(label, description, binding, value, min, max, step, disabled, -1);
        }
    }

    public record Dropdown(String label, String description, Binding binding, double value, List<Option> options, boolean disabled) implements Element {

    }

    public record Option(String label, double value) {

    }

    public record TextField(String label, String description, Binding binding, String value, boolean disabled) implements Element {

    }

    /**
     * width is 0 when unset or not a number.
     */
    public record Image(String src, String pack, double width, String tooltip, Binding action, boolean clickable) implements Element {

    }

    public record Row(List<Element> children) implements Element {

    }

    public record Scroll(List<Element> children) implements Element {

    }

    /**
     * operation is empty when the last segment is not one of OPERATIONS.
     */
    private record Reference(String dataStore, String property, String path, String operation) {

    }

    /**
     * Mutable state for one resolve walk; elements points at the list being filled, switching to a
     * nested list inside scroll views and horizontal stacks and back afterwards.
     */
    private static final class Evaluation {
        private final Long instanceId;
        private final Values values;
        private final UnaryOperator<String> text;
        private final List<Element> root = new ArrayList<>();
        private List<Element> elements = this.root;
        /**
         * Elements added so far across all nested lists, compared with MAX_ELEMENTS on every node
         * entry.
         */
        private int count;
        private String title = "";
        private String colorMode = "";
        private Binding close;

        private Evaluation(final Long instanceId, final Values values, final UnaryOperator<String> text) {
            this.instanceId = instanceId;
            this.values = values;
            this.text = text;
        }

        /**
         * Dispatches one markup node by component name, with context as the current absolute path
         * prefix. Non-objects, nodes past the caps and nodes without a component (mapped to the
         * empty string, which reaches default) produce nothing.
         */
        private void node(final JsonElement element, final String context, final int depth) {
            if (depth > MAX_DEPTH || this.count >= MAX_ELEMENTS || !element.isJsonObject()) return;
            final JsonObject node = element.getAsJsonObject();
            final String component = node.has("component") ? node.get("component").getAsString() : "";
            final JsonObject attribs = node.has("attribs") && node.get("attribs").isJsonObject() ? node.getAsJsonObject("attribs") : new JsonObject();
            final JsonArray children = node.has("children") && node.get("children").isJsonArray() ? node.getAsJsonArray("children") : new JsonArray();
            switch (component) {
                // A data attribute that yields no path gives a null context, and children then
                // skips the whole subtree.
                case "Context" -> this.children(children, this.path(attribs.get("data"), context), depth);
                case "Context.List" -> {
                    final String list = this.path(attribs.get("data"), context);
                    final Reference reference = reference(list);
                    // The children are walked once per entry with the list path plus an index as
                    // context, e.g. `$.s.p.items` with three entries gives `$.s.p.items[0]` to
                    // `$.s.p.items[2]`; a missing or non-list value renders nothing.
                    if (reference != null && this.values.get(reference.dataStore(), reference.property(), reference.path()) instanceof List<?> entries) {
                        for (int index = 0; index < entries.size(); index++) {
                            this.children(children, list + '[' + index + ']', depth);
                        }
                    }
                }
                case "Visibility" -> {
                    // Only a truthy visible value shows the children; a missing attribute
                    // evaluates to null and hides them.
                    if (truth(this.value(attribs, "visible", context))) this.children(children, context, depth);
                }
                case "Form.Text" -> {
                    final String value = this.string(attribs, "text", context);
                    final boolean header = "header".equals(this.value(attribs, "type", context));
                    // A header becomes the title only while nothing has been added to the
                    // top-level list and the walk is not inside a nested list; later headers stay
                    // in the body as header Text.
                    if (header && this.title.isEmpty() && this.root.isEmpty() && this.elements == this.root) this.title = value;
                    else this.add(new Text(value, header, this.raw(attribs, "styleId", context)));
                }
                // A later close button replaces an earlier one, and a getter or missing onClick
                // sets close to null.
                case "Form.CloseButton" -> this.close = this.binding(attribs, "onClick", context);
                case "Form.Panel" -> {
                    // The first non-empty colorMode of any panel is kept for the whole form.
                    if (this.colorMode.isEmpty()) this.colorMode = this.raw(attribs, "colorMode", context);
                    this.children(children, context, depth);
                }
                // Scroll and Row gather their children into their own list through nested, and
                // each counts as one element on top of its children.
                case "Form.ScrollView" -> this.add(new Scroll(this.nested(children, context, depth)));
                case "Form.HorizontalStack" -> this.add(new Row(this.nested(children, context, depth)));
                case "Form.Spacing", "Panel.Spacing" -> this.add(new Spacing());
                case "Form.Divider" -> this.add(new Divider());
                case "Form.Button" -> {
                    // Only a non-getter reference becomes the action; the button closes the form
                    // when that reference ends in closeAction, and the Binding drops the
                    // operation.
                    final Reference action = this.reference(attribs, "onClick", context);
                    this.add(new Button(
                        this.string(attribs, "label", context),
                        this.string(attribs, "tooltip", context),
                        action == null ? null : new Binding(action.dataStore(), action.property(), action.path()),
                        action != null && action.operation().equals("closeAction"),
                        truth(this.value(attribs, "disabled", context)),
                        this.raw(attribs, "imageSrc", context),
                        this.raw(attribs, "imagePackId", context),
                        "horizontal".equals(this.value(attribs, "type", context))
                    ));
                }
                case "Form.Image" -> this.add(new Image(
                    this.raw(attribs, "src", context),
                    this.raw(attribs, "pack", context),
                    number(this.value(attribs, "width", context), 0),
                    this.string(attribs, "tooltip", context),
                    this.binding(attribs, "onClick", context),
                    truth(this.value(attribs, "clickable", context))
                ));
                case "Form.Switch" -> this.add(new Toggle(
                    this.string(attribs, "title", context),
                    this.string(attribs, "description", context),
                    this.binding(attribs, "onChange", context),
                    truth(this.value(attribs, "value", context)),
                    truth(this.value(attribs, "disabled", context))
                ));
                case "Form.Slider" -> {
                    // A missing step defaults to 1, and a step of 0 is replaced by 1 below.
                    final double step = number(this.value(attribs, "step", context), 1);
                    // Kept raw so an absent value can become -1; a given 2.7 becomes 2 through the
                    // clamp and int cast, and 150 becomes 100.
                    final Object digits = this.value(attribs, "fixedFormatDigits", context);
                    this.add(new Slider(
                        this.string(attribs, "title", context),
                        this.string(attribs, "description", context),
                        this.binding(attribs, "onChange", context),
                        number(this.value(attribs, "value", context), 0),
                        number(this.value(attribs, "minValue", context), 0),
                        number(this.value(attribs, "maxValue", context), 100),
                        step == 0 ? 1 : step,
                        truth(this.value(attribs, "disabled", context)),
                        digits instanceof Number n ? (int) Math.clamp(n.doubleValue(), 0, 100) : -1
                    ));
                }
                case "Form.Dropdown" -> {
                    final List<Option> options = new ArrayList<>();
                    // Only map entries become options, each label goes through the text function,
                    // and a missing numeric value falls back to the entry's index, so
                    // [{label:a},{label:b,value:5}] gives values 0 and 5.
                    if (this.value(attribs, "options", context) instanceof List<?> entries) {
                        for (int i = 0; i < entries.size(); i++) {
                            if (entries.get(i) instanceof Map<?, ?> option) {
                                options.add(new Option(this.text.apply(option.get("label") instanceof String s ? s : ""), number(option.get("value"), i)));
                            }
                        }
                    }
                    this.add(new Dropdown(
                        this.string(attribs, "label", context),
                        this.string(attribs, "description", context),
                        this.binding(attribs, "onChange", context),
                        number(this.value(attribs, "value", context), 0),
                        List.copyOf(options),
                        truth(this.value(attribs, "disabled", context))
                    ));
                }
                case "Form.TextField" -> this.add(new TextField(
                    this.string(attribs, "label", context),
                    this.string(attribs, "description", context),
                    this.binding(attribs, "onChange", context),
                    this.string(attribs, "value", context),
                    truth(this.value(attribs, "disabled", context))
                ));
                default -> {
                    // Other components render nothing; plain containers still walk their children.
                    if (CONTAINERS.contains(component)) this.children(children, context, depth);
                }
            }
        }

        /**
         * Every rendered element goes through here, so the element cap also covers nested lists.
         */
        private void add(final Element element) {
            this.elements.add(element);
            this.count++;
        }

        /**
         * Redirects add into a fresh list; the finally restores the parent list even if a child
         * throws, so later siblings never land in the nested list.
         */
        private List<Element> nested(final JsonArray children, final String context, final int depth) {
            final List<Element> parent = this.elements;
            final List<Element> nested = new ArrayList<>();
            this.elements = nested;
            try {
                this.children(children, context, depth);
            } finally {
                this.elements = parent;
            }
            return List.copyOf(nested);
        }

        private void children(final JsonArray children, final String context, final int depth) {
            // A null context comes from an unresolvable data path and suppresses all children.
            if (context == null) return;
            for (final JsonElement child : children) {
                this.node(child, context, depth + 1);
            }
        }

        /**
         * Turns a data object into an absolute path. `$path` is used as given, with {instanceId}
         * replaced when an id was supplied; `$relativePath` loses its first character and is
         * appended to context, e.g. context `$.store.prop` with `$.name` gives
         * `$.store.prop.name`. Anything else gives null.
         */
        private String path(final JsonElement data, final String context) {
            if (data == null || !data.isJsonObject()) return null;
            final JsonObject object = data.getAsJsonObject();
            if (object.has("$path")) {
                final String path = object.get("$path").getAsString();
                return this.instanceId == null ? path : path.replace("{instanceId}", Long.toString(this.instanceId));
            }
            if (object.has("$relativePath") && context != null) {
                return context + object.get("$relativePath").getAsString().substring(1);
            }
            return null;
        }

        private Object value(final JsonObject attribs, final String name, final String context) {
            return this.evaluate(attribs.get(name), context);
        }

        /**
         * Literals come back as Boolean, Double or String, and {$not: x} negates the truth of x.
         * An object with a path becomes a live read only when its operation starts with get;
         * otherwise the result is null.
         */
        private Object evaluate(final JsonElement value, final String context) {
            if (value == null || value.isJsonNull()) return null;
            if (value.isJsonPrimitive()) {
                final JsonPrimitive primitive = value.getAsJsonPrimitive();
                return primitive.isBoolean() ? primitive.getAsBoolean() : primitive.isNumber() ? primitive.getAsDouble() : primitive.getAsString();
            }
            if (value.isJsonObject() && value.getAsJsonObject().has("$not")) {
                return !truth(this.evaluate(value.getAsJsonObject().get("$not"), context));
            }
            final Reference reference = reference(this.path(value, context));
            return reference != null && reference.operation().startsWith("get") ? this.values.get(reference.dataStore(), reference.property(), reference.path()) : null;
        }

        /**
         * Like string but without the text function, for ids, sources and modes.
         */
        private String raw(final JsonObject attribs, final String name, final String context) {
            return this.value(attribs, name, context) instanceof String s ? s : "";
        }

        /**
         * Runs string values through the text function given to resolve; non-strings and missing
         * values become empty.
         */
        private String string(final JsonObject attribs, final String name, final String context) {
            return this.value(attribs, name, context) instanceof String s ? this.text.apply(s) : "";
        }

        /**
         * Keeps only references usable as write or action targets: getter operations are rejected,
         * while an empty operation or a set or action name passes.
         */
        private Reference reference(final JsonObject attribs, final String name, final String context) {
            final Reference reference = reference(this.path(attribs.get(name), context));
            return reference == null || reference.operation().startsWith("get") ? null : reference;
        }

        private Binding binding(final JsonObject attribs, final String name, final String context) {
            final Reference reference = this.reference(attribs, name, context);
            return reference == null ? null : new Binding(reference.dataStore(), reference.property(), reference.path());
        }

        /**
         * Splits `$.store.property[.path...][.operation]`; e.g. `$.s.p.a.b.setNumber` gives store
         * s, property p, path a.b and operation setNumber. An operation is taken only when at
         * least three segments exist, so `$.s.getString` keeps getString as the property, and
         * fewer than two segments gives null.
         */
        private static Reference reference(final String path) {
            if (path == null || !path.startsWith("$.")) return null;
            final String[] parts = path.substring(2).split("\\.", -1);
            if (parts.length < 2) return null;
            int end = parts.length;
            String operation = "";
            if (end > 2 && OPERATIONS.contains(parts[end - 1])) {
                operation = parts[--end];
            }
            return new Reference(parts[0], parts[1], String.join(".", List.of(parts).subList(2, end)), operation);
        }

        /**
         * Booleans count as themselves and numbers as true when non-zero; strings, lists, maps and
         * null are false.
         */
        private static boolean truth(final Object value) {
            return value instanceof Boolean b ? b : value instanceof Number n && n.doubleValue() != 0;
        }

        /**
         * Non-numbers, numeric strings included, give the fallback.
         */
        private static double number(final Object value, final double fallback) {
            return value instanceof Number n ? n.doubleValue() : fallback;
        }
    }

}
