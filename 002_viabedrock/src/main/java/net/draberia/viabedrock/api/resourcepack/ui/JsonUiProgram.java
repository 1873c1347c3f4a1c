/*
 * Merges layered Bedrock JSON UI files into one table of named control definitions, then expands a
 * requested control into a tree of plain JSON nodes whose variables, bindings, collections,
 * factories, textures, fonts and animations are already resolved. The constructors apply the
 * built-in files first and then each layer in order, so later layers overlay earlier ones.
 * Definitions from non-server layers are also kept apart as native definitions, which the HUD
 * pruning compares against. Each public resolve method makes a fresh Session for its per-call
 * state and returns a Resolution with the root plus the definitions it needed and the templates it
 * could not find. Template lookups go through an inheritance cache built from a snapshot of the
 * definitions on first use, so all loading has to finish before the first resolve call.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonNull;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParseException;
import com.viaversion.viaversion.libs.gson.JsonParser;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.ResourcePackExecutor;
import net.draberia.viabedrock.api.resourcepack.definition.TextFormattingDefinitions;
import net.draberia.viabedrock.api.util.TextUtil;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

public final class JsonUiProgram {

    /**
     * Caps the nodes visited by one HUD or factory pruning walk, the length of an array after a
     * modification, collection row counts, factory child limits and the number of definition paths
     * handed to a child.
     */
    public static final int MAX_NODES = 8_192;
    /**
     * Marker that HUD pruning adds to a control after merging its instance-path definition.
     * Session.expand sees it among the overrides and skips merging those path definitions a second
     * time.
     */
    private static final String PATHS_APPLIED = "$__decoration_paths_applied";
    /**
     * Cap on distinct identities in each definition map. overlayDefinition throws when a new
     * identity would go past it, and loadDocuments catches that, so the rest of that file is
     * dropped.
     */
    static final int MAX_DEFINITIONS = 65_536;
    /**
     * Cap on the total expand calls in one Session, counted across every branch of the scene
     * rather than along one path.
     */
    public static final int MAX_SCENE_NODES = 32_768;
    public static final int MAX_PAYLOAD_BYTES = 1 << 20;
    /**
     * Size limit for a UI file taken from a pack, for a document parsed in normalizing mode, and
     * for a _ui_defs.json manifest.
     */
    private static final int MAX_FILE_BYTES = 1 << 20;
    /**
     * bindControl makes at most this many extra binding passes after #visible flips, so up to five
     * passes in all.
     */
    private static final int MAX_VISIBILITY_CHANGES = 4;
    /**
     * Control keys that expand does not copy as output properties, because the binding, variable,
     * child and modification logic consumes them.
     */
    private static final Set<String> UNRESOLVED_CONTROL_KEYS = Set.of("bindings", "variables", "controls", "factory", "property_bag", "modifications");
    /**
     * Output properties that may take their value from the matching #-prefixed binding value once
     * that key is bound. BOUND_PROPERTY_KEYS must stay index-aligned with this list.
     */
    private static final List<String> BOUND_PROPERTIES = List.of(
        "text", "hover_text", "texture", "texture_file_system", "visible", "enabled", "alpha", "offset",
        "clip_ratio", "collection_length", "maximum_grid_items", "toggle_state", "slider_value",
        "slider_steps", "slider_text", "text_edit_box_text", "item_id_aux", "touch_progress_bar_visible",
        "progress_bar_visible", "progress_bar_total_amount", "progress_bar_current_amount",
        "disabled_filter_visible", "filtered_light_multiplier"
    );
    private static final List<String> BOUND_PROPERTY_KEYS = BOUND_PROPERTIES.stream().map(property -> "#" + property).toList();
    /**
     * These three are copied from their # values even when no binding touched them, because expand
     * always writes #visible, #enabled and #alpha before binding.
     */
    private static final Set<String> ALWAYS_BOUND_PROPERTIES = Set.of("visible", "enabled", "alpha");
    /**
     * Matches one $variable or #binding token, for example "$title" or "#item_count", inside a
     * binding expression.
     */
    private static final Pattern BINDING_REFERENCE = Pattern.compile("[#$][A-Za-z_][A-Za-z0-9_]*");
    /**
     * The sidebar definition, which HUD decoration always leaves out and hudSidebarTemplate
     * returns when no pack replaced it.
     */
    private static final String HUD_SIDEBAR = "scoreboard.scoreboard_sidebar";
    /**
     * Read from every pack as well as the built-in declared paths and any paths the pack's own
     * _ui_defs.json lists.
     */
    private static final Set<String> HOST_FILES = Set.of(
        "ui/server_form.json", "ui/chest_screen.json", "ui/redstone_screen.json", "ui/inventory_screen.json",
        "ui/npc_interact_screen.json", "ui/hud_screen.json", "ui/ui_common.json", "ui/_global_variables.json"
    );

    /**
     * Definitions merged from all layers, keyed by namespace-qualified name or by slash-separated
     * nested path. Insertion order sets the inheritance order that InheritedDefinitions uses.
     */
    private final Map<String, Definition> definitions = new LinkedHashMap<>();
    private final Map<String, Definition> nativeDefinitions = new LinkedHashMap<>();
    /**
     * For each file and identity, the declaration accumulated so far from lower layers of that
     * same file. It lets a later layer's modifications apply to that file's earlier arrays.
     */
    private final Map<String, Map<String, JsonObject>> fileDeclarations = new HashMap<>();
    /**
     * Built lazily from a copy of the definitions. Definitions loaded after its creation are not
     * visible through it.
     */
    private volatile InheritedDefinitions templates;
    /**
     * Access-ordered map that evicts the least recently used entry once it holds more than 32. The
     * synchronized wrapper guards the individual get and put calls.
     */
    private final Map<HudFactoryKey, HudFactoryHost> hudFactoryHosts = Collections.synchronizedMap(
        new LinkedHashMap<HudFactoryKey, HudFactoryHost>(16, .75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<HudFactoryKey, HudFactoryHost> eldest) {
                return size() > 32;
            }
        }
    );
    /**
     * Lazily built set of every definition key and each of its slash prefixes.
     */
    private volatile Set<String> definitionPrefixes;
    private volatile InheritedDefinitions nativeTemplates;
    /**
     * Variables from ui/_global_variables.json. Each later layer's file adds or replaces keys, and
     * every Session starts from a copy.
     */
    private final Map<String, JsonElement> globals = new HashMap<>();
    private final Map<String, byte[]> textureFiles = new LinkedHashMap<>();
    private final UiFonts fonts = new UiFonts();
    /**
     * Files that a server layer supplied and that parsed without an exception.
     */
    private final Set<String> customizedFiles = new HashSet<>();
    /**
     * Remembers each file's namespace, so a later layer that omits "namespace" for the same path
     * still loads under it.
     */
    private final Map<String, String> fileNamespaces = new HashMap<>();
    /**
     * Maps "identity/control_name" to the replacing control's key, taken from single-control
     * replace modifications. hudSidebarTemplate reads it.
     */
    private final Map<String, String> replacedControls = new HashMap<>();
    private final UnaryOperator<String> translator;
    /**
     * Colors used to turn formatting codes into text components. They are recomputed whenever a
     * global variables file loads.
     */
    private final Map<Character, Integer> formattingColors = new HashMap<>();

    /**
     * Takes the pack stack bottom to top and the server-pack test from the storage. It translates
     * through the storage's texts, which must exist because of the requireNonNull.
     */
    public JsonUiProgram(final ResourcePackStorage storage) {
        this(
            storage.getPackStackBottomToTop(), storage::isServerPack,
            Objects.requireNonNull(storage.getTexts())::translate
        );
    }

    /**
     * Loads the built-in layer and then every pack in stack order. Parsing and texture preparation
     * run on background workers, but layers are applied strictly in submission order, so a higher
     * pack always overlays a lower one whatever order the work finishes in.
     */
    public JsonUiProgram(
        final Collection<ResourcePack> bottomToTop, final Predicate<ResourcePack> server,
        final UnaryOperator<String> translator
    ) {
        this.translator = translator;
        // The built-in files serve as UI, texture and font sources at once, with the server flag
        // false, so they reach the native definitions too.
        final Map<String, byte[]> builtin = Builtins.FILES;
        final var workers = new ResourcePackExecutor(2, 3, "ViaBedrock UI Layer Preparation");
        final var pending = new ArrayDeque<PendingLayer>();
        try {
            pending.add(new PendingLayer(
                builtin, builtin, builtin, false,
                workers.submit(() -> UiPreparedLayer.load(builtin, builtin))
            ));
            for (final var pack : bottomToTop) {
                // At most three layers wait at once. The oldest is applied before the next is
                // queued, which bounds how many prepared layers sit in memory together.
                if (pending.size() == 3) {
                    finishLayer(pending.removeFirst());
                }
                final var files = new LinkedHashMap<String, byte[]>();
                // Only the host files, the built-in declared paths and the pack's own declared
                // paths are read. Missing files and files over the size limit are skipped.
                for (final String path : loadedPaths(pack)) {
                    final byte[] bytes = pack.content().get(path);
                    if (bytes != null && bytes.length <= MAX_FILE_BYTES) files.put(path, bytes);
                }
                final var textures = UiTextures.layer(
                    pack.content().getFilesDeep("textures/", ""), pack.content()::get
                );
                final var fontFiles = new LinkedHashMap<String, byte[]>();
                for (final String path : pack.content().getFilesDeep("font/", "")) {
                    final byte[] bytes = pack.content().get(path);
                    // Font files need a safe path and at most 16 MiB each, and at most 1024 are
                    // kept per pack. Files past that count are dropped in listing order.
                    if (safePath(path) && bytes != null && bytes.length <= 16 << 20 && fontFiles.size() < 1024) {
                        fontFiles.put(path, bytes);
                    }
                }
                pending.add(new PendingLayer(
                    files, textures, fontFiles, server.test(pack),
                    workers.submit(() -> UiPreparedLayer.load(files, textures))
                ));
            }
            while (!pending.isEmpty()) finishLayer(pending.removeFirst());
        } finally {
            // Stops the workers even when a layer fails, so no preparation threads outlive
            // construction.
            workers.stop();
        }
    }

    /**
     * Every layer counts as a server layer here, texts are left untranslated and no extra
     * formatting colors are added.
     */
    public JsonUiProgram(final List<Map<String, byte[]>> layers) {
        this(layers, UnaryOperator.identity(), Map.of());
    }

    /**
     * nativeFiles is loaded as a non-server layer, so its definitions also fill the native table.
     * The accepted layers are loaded as server layers on top, so HUD pruning can tell authored
     * changes apart.
     */
    public JsonUiProgram(final Map<String, byte[]> nativeFiles, final List<Map<String, byte[]>> acceptedLayers) {
        this(List.of());
        loadFiles(nativeFiles, false);
        UiTextures.load(nativeFiles, textureFiles);
        fonts.load(nativeFiles);
        for (final Map<String, byte[]> files : acceptedLayers) {
            loadFiles(files, true);
            UiTextures.load(files, textureFiles);
            fonts.load(files, false);
        }
    }

    public JsonUiProgram(final List<Map<String, byte[]>> layers, final UnaryOperator<String> translator) {
        this(layers, translator, Map.of());
    }

    private JsonUiProgram(
        final List<Map<String, byte[]>> layers, final UnaryOperator<String> translator,
        final Map<Character, Integer> formattingColors
    ) {
        // Loads each layer's definitions, textures and fonts in list order, then adds the given
        // colors on top of any derived from a global variables file.
        this.translator = translator;
        for (final Map<String, byte[]> files : layers) {
            loadFiles(files, true);
            UiTextures.load(files, textureFiles);
            fonts.load(files);
        }
        this.formattingColors.putAll(formattingColors);
    }

    public Map<String, byte[]> textures() {
        final Map<String, byte[]> result = new LinkedHashMap<>();
        // Each byte array is cloned, so callers cannot alter the stored texture data.
        textureFiles.forEach((path, bytes) -> result.put(path, bytes.clone()));
        return Collections.unmodifiableMap(result);
    }

    public Map<String, byte[]> bitmapFontResources() {
        return fonts.bitmapResources();
    }

    public Map<String, byte[]> fontResources() {
        return fonts.resources();
    }

    public boolean customizes(final String file) {
        // True only for a file that a server layer supplied and that loaded without an exception.
        return customizedFiles.contains(file);
    }

    JsonElement textComponent(final String text) {
        return TextUtil.textComponentToGson(TextUtil.stringToTextComponent(text, this.formattingColors));
    }

    String translate(final String key) {
        return translator.apply(key);
    }

    /**
     * Expands reference with the starting variables only. A reference containing "@" whose base is
     * missing throws, while a plain name without a template yields an empty panel. A truthy
     * close_on_player_hurt on the root adds native_hurt_policy 1. The root is null when the
     * control is ignored.
     */
    public Resolution resolve(final String reference, final UiBindings bindings) {
        final var session = new Session(bindings);
        final JsonObject root = session.expand(reference, new JsonObject(), session.initial, null, null, 0);
        if (root != null && UiExpression.truth(root.get("close_on_player_hurt"))) {
            root.addProperty("native_hurt_policy", 1);
        }
        return new Resolution(root, Set.copyOf(session.requiredDefinitions), Set.copyOf(session.missingTemplates));
    }

    /**
     * Builds a pruned copy of hud.root_panel that keeps only presentable decoration. If
     * hud.hud_screen names a real background content control, that branch is pruned as well, and
     * both are wrapped in one panel expanded under hud.decoration_content. Otherwise only the root
     * panel branch is expanded.
     */
    public Resolution resolveHudDecorations(final UiBindings bindings) {
        final var session = new Session(bindings);
        final var dataControls = Collections.<JsonObject>newSetFromMap(new IdentityHashMap<>());
        // The empty native-overrides object turns on comparison with the native templates, so
        // controls identical to their native form can be dropped.
        final JsonObject selected = hudDecorationBranch(
            "hud.root_panel", new JsonObject(), new JsonObject(), session.initial, bindings,
            session.requiredDefinitions, dataControls, new int[]{0}, 0
        );
        final var screenValues = new HashMap<>(session.initial);
        final JsonObject host = template("hud.hud_screen", session.requiredDefinitions);
        String background = "";
        if (host != null) {
            declarations(host, screenValues);
            // The background reference comes from the $screen_bg_content variable declared on the
            // HUD screen host, resolved over the session's starting variables.
            background = UiExpression.text(resolveValue(new JsonPrimitive("$screen_bg_content"), screenValues, 0));
        }
        JsonObject backgroundBranch = null;
        // Empty values, unresolved variable names and the empty base panel mean no background
        // branch.
        if (!background.isEmpty() && !background.startsWith("$")
            && !background.equals("common.base_screen_empty_panel")) {
            try {
                // The background is pruned without native comparison, since its native overrides
                // are null.
                backgroundBranch = hudDecorationBranch(
                    background, new JsonObject(), null, screenValues, bindings,
                    session.requiredDefinitions, dataControls, new int[]{0}, 0
                );
            } catch (final RuntimeException ignored) {
            }
        }
        // With no usable background, or one that pruned away or threw, only the root panel branch
        // is expanded. A null pruned root gives a null root.
        if (backgroundBranch == null) {
            final JsonObject root = selected == null ? null : session.expand(
                "hud.root_panel", selected, session.initial, null, null, 0
            );
            return new Resolution(
                root, Set.copyOf(session.requiredDefinitions), Set.copyOf(session.missingTemplates)
            );
        }
        final var controls = new JsonArray();
        final var backgroundControl = new JsonObject();
        backgroundControl.add(background, backgroundBranch);
        controls.add(backgroundControl);
        if (selected != null) {
            final var rootControl = new JsonObject();
            rootControl.add("root_panel@hud.root_panel", selected);
            controls.add(rootControl);
        }
        final var content = new JsonObject();
        content.addProperty("type", "panel");
        content.add("controls", controls);
        final JsonObject root = session.expand(
            "hud.decoration_content", content, screenValues, null, null, 0
        );
        return new Resolution(root, Set.copyOf(session.requiredDefinitions), Set.copyOf(session.missingTemplates));
    }

    /**
     * Returns a pruned copy of one control for HUD decoration, or null to drop it. count is shared
     * across the whole walk and limits it to MAX_NODES controls, and depth is limited to 64.
     * Containers are kept only if some descendant draws, and a control identical to its native
     * template is dropped unless it is a grid whose item template was authored.
     */
    private JsonObject hudDecorationBranch(
        final String reference, final JsonObject overrides, final JsonObject nativeOverrides,
        final Map<String, JsonElement> inherited, final UiBindings bindings,
        final Set<String> required, final Set<JsonObject> dataControls, final int[] count,
        final int depth
    ) {
        if (++count[0] > JsonUiProgram.MAX_NODES || depth > 64) {
            throw new IllegalArgumentException("HUD decoration exceeds limits");
        }
        final String resolved = JsonUiProgram.substitute(reference, inherited);
        final String[] parts = resolved.split("@", 2);
        final String declared = parts.length == 2 ? parts[1] : parts[0];
        // An unqualified base after "@" takes the inherited namespace. For example
        // "bar@sidebar_panel" in namespace hud gives hud.sidebar_panel.
        final String base = parts.length == 2 && !declared.contains(".")
            ? UiExpression.text(inherited.get("$__namespace")) + "." + declared : declared;
        if (base.equals(HUD_SIDEBAR)) {
            return null;
        }
        JsonObject template = template(base, required);
        // A control that names a missing base template is dropped, but a plain name without a
        // template becomes an empty panel.
        if (template == null && parts.length == 2) return null;
        final String parentPath = UiExpression.text(inherited.get("$__decoration_path"));
        // The decoration path chains names by "/", so the root is hud.root_panel and its child
        // "sidebar@..." becomes hud.root_panel/sidebar. A definition at that path replaces the
        // template with its own parent template when it names one.
        final String path = parentPath.isEmpty() ? base : parentPath + "/" + parts[0];
        final Definition instance = definitions.get(path);
        if (instance != null && !instance.parent.isEmpty()) {
            template = template(instance.parent, required);
        }
        if (instance != null) required.addAll(definitionPaths(path));
        final var control = template == null ? new JsonObject() : template;
        merge(control, overrides);
        if (instance != null) {
            // The instance definition's fields win over the template and the overrides. The marker
            // stops Session.expand from merging the same path definitions again.
            merge(control, instance.value.deepCopy());
            control.addProperty(PATHS_APPLIED, true);
        }
        applyModifications(control);
        // A collection grid is a grid with an item template whose resolved collection the bindings
        // own and which does not pin a collection_index.
        final boolean collectionGrid = "grid".equals(JsonUiProgram.string(control, "type"))
            && control.has("grid_item_template") && !control.has("collection_index")
            && control.has("collection_name") && bindings.ownsCollection(
            UiExpression.text(JsonUiProgram.collectionName(control.get("collection_name"), inherited))
        );
        final JsonElement factory = control.has("factory")
            ? resolveValue(control.get("factory"), inherited, 0) : JsonNull.INSTANCE;
        // A collection factory is a panel or stack panel on an owned collection whose factory
        // control_name is presentable as a HUD control.
        final boolean collectionFactory = !collectionGrid
            && factory.isJsonObject() && factory.getAsJsonObject().has("control_name")
            && Set.of("panel", "stack_panel").contains(
            control.has("type") ? JsonUiProgram.string(control, "type") : "panel"
        ) && !control.has("collection_index") && control.has("collection_name")
            && bindings.ownsCollection(UiExpression.text(JsonUiProgram.collectionName(
            control.get("collection_name"), inherited
        ))) && hudPresentable(UiExpression.text(resolveValue(
            factory.getAsJsonObject().get("control_name"), inherited, 0
        )), new HashSet<>());
        // Any other factory, factory-type control or collection-bound control is dropped from HUD
        // decoration.
        if (!collectionFactory && (control.has("factory") || "factory".equals(JsonUiProgram.string(control, "type"))
            || !collectionGrid && (control.has("collection_name") || control.has("collection_index")))) {
            return null;
        }
        final String type = control.has("type") ? JsonUiProgram.string(control, "type") : "panel";
        // Apart from collection grids and collection factories, only panels, stack panels, images
        // and labels survive.
        if (!collectionGrid && !collectionFactory
            && !Set.of("panel", "stack_panel", "image", "label").contains(type)) return null;
        final Map<String, JsonElement> values = new UiBindingValues(inherited);
        if (template != null && base.contains(".")) {
            values.put("$__namespace", new JsonPrimitive(base.substring(0, base.indexOf('.'))));
        }
        values.put("$__decoration_path", new JsonPrimitive(path));
        declarations(control, values);
        // A control whose bindings cannot be fed from known values or owned collections is
        // dropped.
        if (!supportedHudBindings(control, values, bindings)) {
            return null;
        }
        if (UiExpression.truth(resolveValue(control.get("ignored"), inherited, 0))) return null;
        // original is the native template with the native overrides applied, compared later to
        // detect unchanged controls. It stays null when no native overrides were passed, so no
        // comparison happens.
        JsonObject original = nativeOverrides == null ? null : nativeTemplate(base);
        if (nativeOverrides != null) {
            if (original == null) original = new JsonObject();
            merge(original, nativeOverrides);
            applyModifications(original);
        }
        final var originalChildren = new HashMap<String, JsonObject>();
        if (original != null && original.has("controls") && original.get("controls").isJsonArray()) {
            // Indexes the native children by their full declaration key, so each child's native
            // form can be passed down to its recursive check.
            for (final var child : original.getAsJsonArray("controls")) {
                child.getAsJsonObject().entrySet().forEach(
                    entry -> originalChildren.put(
                        entry.getKey(), entry.getValue().getAsJsonObject()
                    )
                );
            }
        }
        // Children are resolved without copying, and the recursive call merges copies of them.
        final JsonElement rawChildren = resolveControls(control.get("controls"), values);
        final var selected = new JsonArray();
        boolean draws = false;
        if (rawChildren.isJsonArray()) for (final var child : rawChildren.getAsJsonArray()) {
            for (final var entry : child.getAsJsonObject().entrySet()) {
                try {
                    // A child that throws is dropped on its own and does not abort the parent.
                    final JsonObject branch = hudDecorationBranch(
                        entry.getKey(), entry.getValue().getAsJsonObject(),
                        originalChildren.get(entry.getKey()), values, bindings, required,
                        dataControls, count, depth + 1
                    );
                    if (branch != null) {
                        final var declaration = new JsonObject();
                        declaration.add(entry.getKey(), branch);
                        selected.add(declaration);
                        // Only a kept child that is not a pure data panel counts as drawing.
                        draws |= !dataControls.contains(branch);
                    }
                } catch (final RuntimeException ignored) {
                }
            }
        }
        if (!draws) {
            // A bound panel without a children array is kept as a data control, recorded so that
            // its parent does not count it as drawing.
            if (type.equals("panel") && !rawChildren.isJsonArray() && control.has("bindings")) {
                dataControls.add(control);
                return control;
            }
            if (collectionFactory) {
                control.add("controls", selected);
                return control;
            }
            // With no drawing child, a container that is not a grid is dropped. So is a label,
            // image or grid identical to its native form, except a grid whose item template was
            // authored.
            if (!collectionGrid && !type.equals("label") && !type.equals("image")
                || control.equals(original) && (!collectionGrid
                || !authoredTemplate(UiExpression.text(resolveValue(
                control.get("grid_item_template"), values, 0
            )), new HashSet<>()))) {
                return null;
            }
        }
        control.add("controls", selected);
        return control;
    }

    /**
     * Checks each binding in order and collects its target, so a later view binding can read a
     * property an earlier binding in the same list produced. A view binding needs a source
     * property, and one without a source control needs every referenced token known. Other
     * bindings need an owned collection, or a known name or parenthesised expression.
     */
    private static boolean supportedHudBindings(
        final JsonObject control, final Map<String, JsonElement> values, final UiBindings controller
    ) {
        final JsonArray bindings = control.getAsJsonArray("bindings");
        if (bindings == null) return true;
        final Set<String> bound = new HashSet<>();
        for (final JsonElement entry : bindings) {
            final JsonObject binding = entry.getAsJsonObject();
            final String name = JsonUiProgram.string(binding, "binding_name");
            final String collection = JsonUiProgram.string(binding, "binding_collection_name");
            if ("view".equals(JsonUiProgram.string(binding, "binding_type"))) {
                final String source = JsonUiProgram.string(binding, "source_property_name");
                if (source.isEmpty() || JsonUiProgram.string(binding, "source_control_name").isEmpty()
                    && !viewSourceKnown(source, values, bound)) return false;
            } else if (!collection.isEmpty() ? !controller.ownsCollection(collection)
                : name.isEmpty() || !values.containsKey(name) && !knownExpression(name, values)) return false;
            final String target = binding.has("target_property_name")
                ? JsonUiProgram.string(binding, "target_property_name")
                : binding.has("binding_name_override") ? JsonUiProgram.string(binding, "binding_name_override")
                : name;
            bound.add(target);
        }
        return true;
    }

    private static boolean viewSourceKnown(
        final String expression, final Map<String, JsonElement> values, final Set<String> bound
    ) {
        // Every $ or # token must be a known value or a target bound earlier. An expression with
        // no tokens passes.
        final Matcher references = BINDING_REFERENCE.matcher(expression);
        while (references.find()) {
            final String reference = references.group();
            if (!values.containsKey(reference) && !bound.contains(reference)) return false;
        }
        return true;
    }

    private static boolean knownExpression(final String expression, final Map<String, JsonElement> values) {
        final Matcher references = BINDING_REFERENCE.matcher(expression);
        boolean referenced = false;
        while (references.find()) {
            if (!values.containsKey(references.group())) return false;
            referenced = true;
        }
        // True only for a parenthesised expression with at least one token, all of them known. For
        // example "(#a + $b)" fails when #a is unknown.
        return referenced && expression.startsWith("(");
    }

    private boolean hudPresentable(final String name, final Set<String> visited) {
        // A name seen before counts as presentable, which ends reference cycles. Once more than 64
        // distinct names are visited the answer is false.
        if (!visited.add(name) || visited.size() > 64) return visited.size() <= 64;
        final JsonObject template = template(name, null);
        if (template == null) return false;
        final String namespace = name.contains(".") ? name.substring(0, name.indexOf('.')) : "";
        return hudPresentableControl(template, namespace, visited);
    }

    /**
     * A control is presentable when its type, if any, is a panel, stack panel, image or label, it
     * has no factory, and every child passes. Children are checked through their "@" template
     * reference and through their inline body.
     */
    private boolean hudPresentableControl(
        final JsonObject control, final String namespace, final Set<String> visited
    ) {
        if (control.has("type") && !Set.of("panel", "stack_panel", "image", "label")
            .contains(JsonUiProgram.string(control, "type")) || control.has("factory")) return false;
        final JsonElement controls = control.get("controls");
        if (controls == null || !controls.isJsonArray()) return true;
        for (final JsonElement child : controls.getAsJsonArray()) {
            if (!child.isJsonObject()) continue;
            for (final var entry : child.getAsJsonObject().entrySet()) {
                final int at = entry.getKey().indexOf('@');
                if (at >= 0) {
                    final String reference = entry.getKey().substring(at + 1);
                    // References to variables are not followed, and unqualified ones use the
                    // enclosing namespace.
                    if (!reference.startsWith("$") && !hudPresentable(
                        reference.contains(".") ? reference : namespace + "." + reference, visited
                    )) return false;
                }
                if (entry.getValue().isJsonObject()
                    && !hudPresentableControl(entry.getValue().getAsJsonObject(), namespace, visited)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A template counts as authored when it differs from its native counterpart, or when any
     * template it references, directly or through nested children, is authored. A repeated name,
     * or more than 64 names, gives false.
     */
    private boolean authoredTemplate(final String name, final Set<String> visited) {
        if (!visited.add(name) || visited.size() > 64) return false;
        final JsonObject accepted = template(name, null);
        if (accepted == null) return false;
        if (!accepted.equals(nativeTemplate(name))) return true;
        final String namespace = name.contains(".") ? name.substring(0, name.indexOf('.')) : "";
        return authoredReferences(accepted, namespace, visited);
    }

    private boolean authoredReferences(
        final JsonObject control, final String namespace, final Set<String> visited
    ) {
        final JsonElement controls = control.get("controls");
        if (controls == null || !controls.isJsonArray()) return false;
        for (final JsonElement child : controls.getAsJsonArray()) {
            if (!child.isJsonObject()) continue;
            for (final var entry : child.getAsJsonObject().entrySet()) {
                final int at = entry.getKey().indexOf('@');
                if (at >= 0) {
                    final String reference = entry.getKey().substring(at + 1);
                    if (authoredTemplate(reference.contains(".") ? reference : namespace + "." + reference, visited)) {
                        return true;
                    }
                }
                if (entry.getValue().isJsonObject()
                    && authoredReferences(entry.getValue().getAsJsonObject(), namespace, visited)) {
                    return true;
                }
            }
        }
        return false;
    }

    private JsonObject nativeTemplate(final String name) {
        // Built lazily from a snapshot of the native definitions, like templates.
        if (nativeTemplates == null) {
            nativeTemplates = new InheritedDefinitions(nativeDefinitions);
        }
        return templateCopy(nativeTemplates.get(name));
    }

    /**
     * Finds the branches of hud.hud_screen that lead to the named factory and caches them per
     * factory name and copy of the binding globals. With no such branch it falls back to
     * resolveFactory from hud.root_panel. Each call expands a deep copy of the cached controls
     * with a fresh copy of the cached values, so the cached host is never mutated.
     */
    public Resolution resolveHudFactory(final String factory, final UiBindings bindings) {
        final var session = new Session(bindings);
        final var key = new HudFactoryKey(factory, Map.copyOf(bindings.globals()));
        var host = hudFactoryHosts.get(key);
        if (host == null) {
            host = hudFactoryHost(factory, session);
            hudFactoryHosts.put(key, host);
        }
        if (host.controls() == null) return resolveFactory("hud.root_panel", factory, bindings);
        session.requiredDefinitions.addAll(host.required());
        final var selected = new JsonObject();
        selected.addProperty("type", "panel");
        selected.add("controls", host.controls().deepCopy());
        final JsonObject root = session.expand(
            "hud.factory_content", selected, new HashMap<>(host.values()), null, null, 0
        );
        return new Resolution(root, Set.copyOf(session.requiredDefinitions), Set.copyOf(session.missingTemplates));
    }

    /**
     * Prunes the background and content references of hud.hud_screen to the branches that contain
     * the factory, each walk with its own node count. The values and required paths are kept with
     * the result for reuse.
     */
    private HudFactoryHost hudFactoryHost(final String factory, final Session session) {
        final var required = new LinkedHashSet<String>();
        final JsonObject host = template("hud.hud_screen", required);
        if (host == null) return new HudFactoryHost(null, Map.of(), Set.of());
        final Map<String, JsonElement> values = new HashMap<>(session.initial);
        JsonUiProgram.declarations(host, values);
        final var controls = new JsonArray();
        for (final String key : List.of("$screen_bg_content", "$screen_content")) {
            final String reference = UiExpression.text(resolveValue(new JsonPrimitive(key), values, 0));
            if (reference.isEmpty()) continue;
            final JsonObject branch = factoryBranch(
                reference, new JsonObject(), values, factory, required, new int[]{0}, 0
            );
            if (branch != null) {
                final var control = new JsonObject();
                control.add(reference, branch);
                controls.add(control);
            }
        }
        if (controls.isEmpty()) return new HudFactoryHost(null, Map.of(), Set.of());
        return new HudFactoryHost(controls, values, Set.copyOf(required));
    }

    /**
     * Prunes reference down to the path that leads to factory and expands only that. The root is
     * null when no branch contains the factory.
     */
    public Resolution resolveFactory(
        final String reference, final String factory, final UiBindings bindings
    ) {
        final var session = new Session(bindings);
        final JsonObject selected = factoryBranch(
            reference, new JsonObject(), session.initial, factory, session.requiredDefinitions, new int[]{0}, 0
        );
        final JsonObject root = selected == null ? null : session.expand(
            reference, selected, session.initial, null, null, 0
        );
        return new Resolution(root, Set.copyOf(session.requiredDefinitions), Set.copyOf(session.missingTemplates));
    }

    /**
     * Keeps a control if its factory object has the requested name, or if it is itself a
     * factory-type control with that name. Otherwise it keeps only the children whose branches
     * lead there and returns null when none do. A missing template just leaves the overrides as
     * the control.
     */
    private JsonObject factoryBranch(
        final String reference, final JsonObject overrides, final Map<String, JsonElement> inherited,
        final String factory, final Set<String> required, final int[] count, final int depth
    ) {
        if (++count[0] > JsonUiProgram.MAX_NODES || depth > 64) {
            throw new IllegalArgumentException("UI factory exceeds limits");
        }
        final String resolved = JsonUiProgram.substitute(reference, inherited);
        final String[] parts = resolved.split("@", 2);
        final String declared = parts.length == 2 ? parts[1] : parts[0];
        final String base = parts.length == 2 && !declared.contains(".")
            ? UiExpression.text(inherited.get("$__namespace")) + "." + declared : declared;
        final JsonObject template = template(base, required);
        final var control = template == null ? new JsonObject() : template;
        merge(control, overrides);
        applyModifications(control);
        final Map<String, JsonElement> values = new UiBindingValues(inherited);
        if (template != null && base.contains(".")) {
            values.put("$__namespace", new JsonPrimitive(base.substring(0, base.indexOf('.'))));
        }
        declarations(control, values);
        final JsonObject host = control.getAsJsonObject("factory");
        if (host != null && factory.equals(JsonUiProgram.string(host, "name"))) {
            return control;
        }
        if (factory.equals(JsonUiProgram.string(control, "name"))
            && "factory".equals(JsonUiProgram.string(control, "type"))) {
            return control;
        }
        final JsonElement raw = resolveControls(control.get("controls"), values);
        final var selected = new JsonArray();
        if (raw.isJsonArray()) for (final var child : raw.getAsJsonArray()) {
            for (final var entry : child.getAsJsonObject().entrySet()) {
                final JsonObject branch = factoryBranch(
                    entry.getKey(), entry.getValue().getAsJsonObject(), values, factory,
                    required, count, depth + 1
                );
                if (branch != null) {
                    final var declaration = new JsonObject();
                    declaration.add(entry.getKey(), branch);
                    selected.add(declaration);
                }
            }
        }
        if (selected.isEmpty()) return null;
        control.add("controls", selected);
        return control;
    }

    /**
     * Expands the control that the host's $screen_content variable names, or fallback when that
     * resolves empty. A name without "@" becomes "name@name", so its template must exist or the
     * call throws. forceRenderBelow comes from the host's force_render_below.
     */
    public Resolution resolveScreen(
        final String host, final String fallback, final UiBindings bindings
    ) {
        final var session = new Session(bindings);
        final JsonObject screen = template(host, session.requiredDefinitions);
        final Map<String, JsonElement> values = new HashMap<>(session.initial);
        if (screen != null) declarations(screen, values);
        final String selected = UiExpression.text(resolveValue(new JsonPrimitive("$screen_content"), values, 0));
        final String content = selected.isEmpty() ? fallback : selected;
        final String reference = content.contains("@") ? content : content + "@" + content;
        final JsonObject root = session.expand(reference, new JsonObject(), values, null, null, 0);
        final boolean forceRenderBelow =
            screen != null && UiExpression.truth(resolveValue(screen.get("force_render_below"), values, 0));
        return new Resolution(
            root, Set.copyOf(session.requiredDefinitions), Set.copyOf(session.missingTemplates), forceRenderBelow
        );
    }

    private void loadFiles(final Map<String, byte[]> files, final boolean server) {
        // Normalized loading strips null array entries and applies the one MiB per-file limit.
        loadDocuments(files, server, true);
    }

    private void finishLayer(final PendingLayer layer) {
        // Waits for the background preparation and rethrows its failure. Fonts load as native only
        // for non-server layers.
        loadLayer(layer.files(), layer.textures(), layer.server(), layer.prepared().join());
        fonts.load(layer.fonts(), !layer.server());
    }

    private void loadLayer(
        final Map<String, byte[]> files, final Map<String, byte[]> textures, final boolean server
    ) {
        // Prepares the layer on the calling thread and then applies it like a layer prepared by
        // the workers.
        loadLayer(files, textures, server, UiPreparedLayer.load(files, textures));
    }

    private void loadLayer(
        final Map<String, byte[]> files, final Map<String, byte[]> textures, final boolean server,
        final UiPreparedLayer.Prepared prepared
    ) {
        // Prepared documents are applied in the layer's own file order. Paths that preparation did
        // not return are skipped.
        final var orderedDocuments = new LinkedHashMap<String, byte[]>();
        for (final String path : files.keySet()) {
            final byte[] document = prepared.documents().get(path);
            if (document != null) orderedDocuments.put(path, document);
        }
        loadDocuments(orderedDocuments, server, false);
        UiTextures.merge(textures, prepared.textures(), textureFiles);
    }

    private void loadDocuments(final Map<String, byte[]> documents, final boolean server, final boolean normalize) {
        for (final var file : documents.entrySet()) {
            // Normalized input is limited to one MiB. Prepared documents may reach six MiB and are
            // not stripped again.
            final int limit = normalize ? MAX_FILE_BYTES : 6 << 20;
            // Unsafe paths, oversized files and non-JSON paths are skipped silently.
            if (!safePath(file.getKey()) || file.getValue().length > limit || !file.getKey().endsWith(".json")) continue;
            try {
                final JsonElement parsed = JsonParser.parseString(
                    new String(file.getValue(), StandardCharsets.UTF_8)
                );
                if (!parsed.isJsonObject()) continue;
                final JsonObject document = parsed.getAsJsonObject();
                if (normalize) withoutOmittedArrayValues(document);
                // The global variables file adds to or replaces the globals and rebuilds the
                // formatting colors, but defines no controls.
                if (file.getKey().equals("ui/_global_variables.json")) {
                    document.entrySet().forEach(global -> globals.put(global.getKey(), global.getValue()));
                    formattingColors.clear();
                    formattingColors.putAll(TextFormattingDefinitions.uiColors(globals));
                    continue;
                }
                final String declaredNamespace = JsonUiProgram.string(document, "namespace");
                final var namespace = declaredNamespace.isEmpty() ? fileNamespaces.getOrDefault(file.getKey(), "") : declaredNamespace;
                // A file with no namespace of its own or remembered from an earlier layer is
                // skipped, as is one whose namespace is longer than 128 characters.
                if (namespace.isEmpty() || namespace.length() > 128) continue;
                fileNamespaces.put(file.getKey(), namespace);
                // Each top-level object member is a definition. The namespace string itself is
                // skipped because it is not an object.
                for (final var entry : document.entrySet()) {
                    if (!entry.getValue().isJsonObject()) continue;
                    loadDefinition(
                        file.getKey(), namespace, entry.getKey(),
                        entry.getValue().getAsJsonObject(), server
                    );
                }
                if (server) customizedFiles.add(file.getKey());
            } catch (final RuntimeException ignored) {
            }
        }
    }

    // Recursively removes null entries from every array.
    static void withoutOmittedArrayValues(final JsonElement element) {
        if (element.isJsonObject()) element.getAsJsonObject().entrySet().forEach(
            entry -> withoutOmittedArrayValues(entry.getValue())
        );
        else if (element.isJsonArray()) {
            final JsonArray array = element.getAsJsonArray();
            // asList returns a live view, so removeIf edits the array itself before its remaining
            // elements are visited.
            array.asList().removeIf(JsonElement::isJsonNull);
            array.forEach(JsonUiProgram::withoutOmittedArrayValues);
        }
    }

    /**
     * Splits "name@parent" into an identity qualified by the file's namespace and an optional
     * parent, unqualified parents taking the same namespace. It overlays the declaration onto both
     * definition tables and remembers this file's accumulated declaration for later layers of the
     * same file.
     */
    private void loadDefinition(
        final String file, final String namespace, final String reference,
        final JsonObject declaration, final boolean server
    ) {
        final String[] name = reference.split("@", 2);
        final String identity = namespace + "." + name[0];
        final String parent = name.length == 2 ? name[1].contains(".") ? name[1] : namespace + "." + name[1] : null;
        final var local = fileDeclarations.computeIfAbsent(file, ignored -> new HashMap<>());
        final JsonObject lower = local.get(identity);
        // own is the lower declaration from this file with this declaration's fields on top, a
        // shallow merge.
        JsonObject own = new JsonObject();
        if (lower != null) {
            for (final var entry : lower.entrySet()) own.add(entry.getKey(), entry.getValue());
        }
        for (final var entry : declaration.entrySet()) own.add(entry.getKey(), entry.getValue());
        JsonObject overlay = declaration;
        boolean consumed = false;
        // Top-level definitions apply their modifications here. When the same file declared the
        // identity before, the changed arrays are built from that earlier declaration and carried
        // in the overlay. A failing modification leaves the declaration raw, with its
        // modifications still in it.
        if (!name[0].contains("/") && declaration.has("modifications")) {
            recordReplacements(identity, declaration.get("modifications"));
            final var modified = own.deepCopy();
            try {
                applyModifications(modified);
                overlay = declaration.deepCopy();
                overlay.remove("modifications");
                if (lower != null) {
                    // Only the arrays named by the modifications, controls by default, are taken
                    // from the modified copy.
                    for (final var entry : declaration.getAsJsonArray("modifications")) {
                        final String array = JsonUiProgram.string(entry.getAsJsonObject(), "array_name");
                        final String target = array.isEmpty() ? "controls" : array;
                        if (modified.has(target)) overlay.add(target, modified.get(target).deepCopy());
                    }
                    own = modified;
                } else {
                    own.remove("modifications");
                }
                consumed = true;
            } catch (final RuntimeException ignored) {
            }
        }
        overlayDefinition(definitions, identity, parent, overlay, consumed);
        // Only non-server declarations reach the native table.
        if (!server) {
            overlayDefinition(nativeDefinitions, identity, parent, overlay, consumed);
        }
        final JsonObject published = definitions.get(identity).value;
        // Share the published object when every field is the same instance.
        boolean sameFields = own.size() == published.size();
        // For every non-object field the overlay set, the published instance replaces own's, so
        // that equal content shares one object. sameFields then tells whether own can be dropped
        // in favour of the published object.
        for (final var entry : own.entrySet()) {
            if (overlay.has(entry.getKey()) && !entry.getValue().isJsonObject()) {
                entry.setValue(published.get(entry.getKey()));
            }
            sameFields &= entry.getValue() == published.get(entry.getKey());
        }
        local.put(identity, sameFields ? published : own);
    }

    /**
     * Copies the lower definition, layers the declaration over it and stores the result. When the
     * modifications were consumed, the lower copy's modifications are removed so they do not run
     * again. The parent is kept from the lower definition unless the declaration names one, and ""
     * means no parent.
     */
    private static void overlayDefinition(
        final Map<String, Definition> definitions, final String identity,
        final String parent, final JsonObject declaration, final boolean consumed
    ) {
        final var lower = definitions.get(identity);
        if (lower == null && definitions.size() >= MAX_DEFINITIONS) {
            throw new IllegalArgumentException("Too many UI definitions");
        }
        final JsonObject value = lower == null ? new JsonObject() : lower.value.deepCopy();
        if (consumed) value.remove("modifications");
        layer(value, declaration);
        definitions.put(identity, new Definition(value, parent != null ? parent : lower == null ? "" : lower.parent));
    }

    // Ancestors come first, the named definition last.
    private List<String> definitionPaths(final String name) {
        final var paths = new ArrayList<String>();
        final var visited = new HashSet<String>();
        // Stops at the first undefined or repeated name, so a cycle in parents ends the walk. For
        // example a.x with parent a.y, which has no parent, gives [a.y, a.x].
        for (String current = name; definitions.containsKey(current) && visited.add(current);) {
            paths.add(current);
            current = definitions.get(current).parent;
        }
        Collections.reverse(paths);
        return paths;
    }

    private Set<String> definitionPrefixes() {
        // Built once from the definitions. "hud.root_panel/a/b" contributes hud.root_panel,
        // hud.root_panel/a and hud.root_panel/a/b, so expand can skip paths that cannot lead to
        // any definition.
        if (definitionPrefixes == null) {
            final var prefixes = new HashSet<String>();
            for (final String path : definitions.keySet()) {
                for (int separator = path.indexOf('/'); separator >= 0;
                     separator = path.indexOf('/', separator + 1)) {
                    prefixes.add(path.substring(0, separator));
                }
                prefixes.add(path);
            }
            definitionPrefixes = Set.copyOf(prefixes);
        }
        return definitionPrefixes;
    }

    private JsonObject template(final String name, final Set<String> required) {
        // The cache is built on the first template request, so definitions loaded after that call
        // are not visible through it.
        if (templates == null) {
            templates = new InheritedDefinitions(definitions);
        }
        // Records the whole ancestry of name, even when name is undefined, in which case nothing
        // is added.
        if (required != null) required.addAll(definitionPaths(name));
        return templateCopy(templates.get(name));
    }

    private static JsonObject templateCopy(final JsonObject definition) {
        if (definition == null) return null;
        // Each caller gets its own deep copy with modifications applied, so mutating the result
        // never touches the cache.
        final JsonObject result = definition.deepCopy();
        applyModifications(result);
        return result;
    }

    /**
     * Object members that are objects on both sides merge recursively. Anything else, arrays
     * included, replaces the lower value with a copy.
     */
    static void layer(final JsonObject target, final JsonObject source) {
        for (final var entry : source.entrySet()) {
            final var lower = target.get(entry.getKey());
            if (lower != null && lower.isJsonObject() && entry.getValue().isJsonObject()) {
                final var merged = lower.getAsJsonObject().deepCopy();
                layer(merged, entry.getValue().getAsJsonObject());
                target.add(entry.getKey(), merged);
            } else {
                target.add(entry.getKey(), entry.getValue().deepCopy());
            }
        }
    }

    /**
     * Unlike layer, nested objects are replaced whole.
     */
    private static void merge(final JsonObject target, final JsonObject source) {
        for (final var entry : source.entrySet()) {
            target.add(entry.getKey(), entry.getValue().deepCopy());
        }
    }

    /**
     * Applies each modification to the named array, controls by default, and then removes the
     * modifications key so that applying again does nothing. For example controls [a, b, c] with
     * insert_after b and value [x] gives [a, b, x, c], while replace b gives [a, x, c]. A relative
     * operation whose target is not found is skipped, and an unknown operation throws.
     */
    private static void applyModifications(final JsonObject control) {
        final JsonArray modifications = control.getAsJsonArray("modifications");
        if (modifications == null) return;
        for (final var entry : modifications) {
            final JsonObject modification = entry.getAsJsonObject();
            final String declaredName = JsonUiProgram.string(modification, "array_name");
            final String name = declaredName.isEmpty() ? "controls" : declaredName;
            final String operation = JsonUiProgram.string(modification, "operation");
            if (operation.equals("remove")) {
                removeModificationTarget(control, name, modification);
                continue;
            }
            final boolean relative = Set.of("insert_after", "insert_before", "replace").contains(operation);
            if (!relative && !operation.equals("insert_back") && !operation.equals("insert_front")) {
                throw new IllegalArgumentException("Unsupported UI array modification: " + operation);
            }
            final JsonArray inherited = control.has(name) ? control.getAsJsonArray(name) : new JsonArray();
            final JsonElement value = modification.get("value");
            final List<JsonElement> inserted = value.isJsonArray() ? value.getAsJsonArray().asList() : List.of(value);
            // Counts the inserted values against the whole existing array, so the result stays
            // under MAX_NODES.
            if (inherited.size() + inserted.size() > MAX_NODES) {
                throw new IllegalArgumentException("UI array modification exceeds limits");
            }
            final int target = relative ? modificationTarget(inherited, modification) : -1;
            if (relative && target < 0) continue;
            final var result = new JsonArray();
            // Every inserted value is deep-copied per use, so one modification value is never
            // shared between arrays.
            if (operation.equals("insert_front")) inserted.forEach(item -> result.add(item.deepCopy()));
            for (int index = 0; index < inherited.size(); index++) {
                if (index == target && operation.equals("insert_before")) {
                    inserted.forEach(item -> result.add(item.deepCopy()));
                }
                if (index == target && operation.equals("replace")) {
                    inserted.forEach(item -> result.add(item.deepCopy()));
                } else {
                    result.add(inherited.get(index).deepCopy());
                    if (index == target && operation.equals("insert_after")) {
                        inserted.forEach(item -> result.add(item.deepCopy()));
                    }
                }
            }
            if (operation.equals("insert_back")) inserted.forEach(item -> result.add(item.deepCopy()));
            control.add(name, result);
        }
        control.remove("modifications");
    }

    private static void removeModificationTarget(
        final JsonObject control, final String name, final JsonObject modification
    ) {
        final JsonElement array = control.get(name);
        if (array == null || !array.isJsonArray()) {
            modificationTarget(new JsonArray(), modification); // still validates the target declaration
            return;
        }
        final int index = modificationTarget(array.getAsJsonArray(), modification);
        // Only the first matching entry is removed.
        if (index >= 0) array.getAsJsonArray().remove(index);
    }

    /**
     * The target must name exactly one of control_name or a non-empty where object. control_name
     * matches a single-key entry whose key before "@" equals it, and where matches an entry whose
     * listed fields are all equal. It returns the first matching index, or -1.
     */
    private static int modificationTarget(final JsonArray entries, final JsonObject modification) {
        final String controlName = JsonUiProgram.string(modification, "control_name");
        final JsonElement declaredWhere = modification.get("where");
        final JsonObject where = declaredWhere != null && declaredWhere.isJsonObject()
            && !declaredWhere.getAsJsonObject().isEmpty() ? declaredWhere.getAsJsonObject() : null;
        if (controlName.isEmpty() == (where == null)) {
            throw new IllegalArgumentException(
                "UI array modification needs exactly one control_name or where target"
            );
        }
        for (int index = 0; index < entries.size(); index++) {
            final JsonElement candidate = entries.get(index);
            if (!candidate.isJsonObject()) continue;
            final JsonObject object = candidate.getAsJsonObject();
            final boolean matches = controlName.isEmpty() ? where.entrySet().stream()
                .allMatch(field -> field.getValue().equals(object.get(field.getKey())))
                : object.size() == 1 && controlName.equals(object.keySet().iterator().next().split("@", 2)[0]);
            if (matches) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Copies the control's $ keys into values, then each entry of its variables, which may be one
     * object or an array. A set's requires is evaluated against the values gathered so far,
     * earlier sets included, and later sets overwrite earlier ones.
     */
    private static void declarations(final JsonObject control, final Map<String, JsonElement> values) {
        for (final var entry : control.entrySet()) {
            if (!entry.getKey().startsWith("$")) continue;
            final String key = entry.getKey();
            // A variable declared as its own name keeps the inherited value.
            if (entry.getValue().isJsonPrimitive() && key.equals(entry.getValue().getAsString())) continue;
            values.put(key, entry.getValue());
        }
        if (control.has("variables")) {
            final JsonElement variableSets = control.get("variables");
            final List<JsonElement> sets = variableSets.isJsonArray()
                ? variableSets.getAsJsonArray().asList() : List.of(variableSets);
            for (final JsonElement set : sets) {
                final JsonObject variables = set.getAsJsonObject();
                if (variables.has("requires")
                    && !UiExpression.truth(resolveValue(variables.get("requires"), values, 0))) continue;
                variables.entrySet().stream().filter(variable -> variable.getKey().startsWith("$"))
                    .forEach(variable -> values.put(variable.getKey(), variable.getValue()));
            }
        }
    }

    static JsonElement resolveValue(final JsonElement value, final Map<String, JsonElement> values, final int depth) {
        return resolveValue(value, values, depth, false);
    }

    private static JsonElement resolveValue(
        final JsonElement value, final Map<String, JsonElement> values, final int depth,
        final boolean propertyData
    ) {
        return resolveValue(value, values, depth, propertyData, true);
    }

    /**
     * Resolves children without copying, so the result can share objects with the control.
     */
    private static JsonElement resolveControls(final JsonElement value, final Map<String, JsonElement> values) {
        return resolveValue(value, values, 0, false, false);
    }

    /**
     * Resolves a value against values. Arrays resolve element by element except in property-data
     * mode. Non-strings and plain strings are returned, and "(" strings are evaluated. A $ or #
     * name looks itself up and then falls back to name|default. # values are returned unresolved,
     * while $ values resolve further up to depth 32. For example "$a" with $a set to "$b" and
     * $b|default set to 3 gives 3.
     */
    private static JsonElement resolveValue(
        final JsonElement value, final Map<String, JsonElement> values, final int depth,
        final boolean propertyData, final boolean copy
    ) {
        if (depth > 32) throw new IllegalArgumentException("Recursive UI variable");
        if (value == null || value.isJsonNull()) return JsonNull.INSTANCE;
        if (value.isJsonArray() && !propertyData) {
            final var result = new JsonArray();
            for (final JsonElement entry : value.getAsJsonArray()) {
                result.add(resolveValue(entry, values, depth + 1, false, copy));
            }
            return result;
        }
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            return copy ? value.deepCopy() : value;
        }
        final String text = value.getAsString();
        // In property-data mode a "#name" string stays literal instead of being looked up.
        if (!text.startsWith("$") && (propertyData || !text.startsWith("#"))) {
            if (text.startsWith("(")) {
                return UiExpression.evaluate(
                    text, key -> resolveValue(new JsonPrimitive(key), values, depth + 1)
                );
            }
            return value;
        }
        final JsonElement source = values.containsKey(text) ? values.get(text) : values.get(text + "|default");
        if (source == null) return JsonNull.INSTANCE;
        if (text.startsWith("#")) return source;
        // A variable whose value is the same string instance as the lookup key cannot resolve and
        // throws.
        if (source == value) throw new IllegalArgumentException("Recursive UI variable " + text);
        return resolveValue(source, values, depth + 1, propertyData, copy);
    }

    /**
     * Property-data mode keeps a "#name" collection name literal.
     */
    static JsonElement collectionName(final JsonElement value, final Map<String, JsonElement> values) {
        return resolveValue(value, values, 0, true);
    }

    /**
     * Follows $ indirections up to 32 steps to a plain name. A parenthesised expression is
     * evaluated only with known $ variables, and if it references anything else, or does not yield
     * a string, the expression text comes back unchanged.
     */
    static String bindingName(final JsonObject binding, final String key, final Map<String, JsonElement> values) {
        String name = JsonUiProgram.string(binding, key);
        int depth = 0;
        while (name.startsWith("$") || name.startsWith("(")) {
            if (depth >= 32) throw new IllegalArgumentException("Recursive UI binding name");
            if (name.startsWith("(")) {
                // Expressions that reference runtime bindings stay unresolved.
                final boolean[] runtime = {false};
                final JsonElement value = UiExpression.evaluate(name, reference -> {
                    if (reference.startsWith("$")
                        && (values.containsKey(reference) || values.containsKey(reference + "|default"))) {
                        return values.containsKey(reference)
                            ? values.get(reference) : values.get(reference + "|default");
                    }
                    runtime[0] = true;
                    return JsonNull.INSTANCE;
                });
                return !runtime[0] && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                    ? value.getAsString() : name;
            }
            final JsonElement value = values.containsKey(name) ? values.get(name) : values.get(name + "|default");
            name = UiExpression.text(value);
            depth++;
        }
        return name;
    }

    /**
     * Finds the source expression of a binding, taken from source_property_name or binding_name. $
     * indirections are followed. A plain "#" name is returned, and any other plain text means no
     * source, given as "". Expressions are probed with the $ variables that hold plain values. If
     * they reference a binding, the expression is returned for later evaluation against the source
     * scope. If they yield a string, that string is examined again.
     */
    static String bindingSource(final JsonObject binding, final Map<String, JsonElement> values) {
        String source = JsonUiProgram.string(
            binding, binding.has("source_property_name") ? "source_property_name" : "binding_name"
        );
        for (int depth = 0; ; depth++) {
            if (depth >= 32) throw new IllegalArgumentException("Recursive UI binding source");
            if (source.startsWith("$")) {
                source = UiExpression.text(values.containsKey(source)
                    ? values.get(source) : values.get(source + "|default"));
                continue;
            }
            if (!source.startsWith("(")) return source.startsWith("#") ? source : "";
            final boolean[] referenced = {false};
            final boolean[] variables = {false};
            final JsonElement value;
            try {
                value = UiExpression.evaluate(source, key -> {
                    final JsonElement variable = key.startsWith("$")
                        ? values.containsKey(key) ? values.get(key) : values.get(key + "|default") : null;
                    // A variable holding a #name or $name string counts as a binding reference,
                    // not as a value.
                    if (variable != null && (!variable.isJsonPrimitive()
                        || !variable.getAsJsonPrimitive().isString()
                        || !variable.getAsString().startsWith("#") && !variable.getAsString().startsWith("$"))) {
                        variables[0] = true;
                        return variable;
                    }
                    referenced[0] = true;
                    return JsonNull.INSTANCE;
                });
            } catch (final IllegalArgumentException probeFailure) {
                // Evaluation that failed after touching a binding is deferred, since that binding
                // has no value yet.
                if (referenced[0]) return source;
                throw probeFailure;
            }
            if (referenced[0]) return source;
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
                // A non-string result built from variables keeps the expression, while one with no
                // references at all means no source.
                return variables[0] ? source : "";
            }
            source = value.getAsString();
        }
    }

    private static String substitute(final String reference, final Map<String, JsonElement> values) {
        String result = reference;
        int search = 0;
        for (int count = 0; count < 32; count++) {
            final int start = result.indexOf('$', search);
            if (start < 0) break;
            int end = start + 1;
            while (end < result.length()
                && (Character.isLetterOrDigit(result.charAt(end)) || result.charAt(end) == '_')) end++;
            final String replacement = UiExpression.text(
                resolveValue(new JsonPrimitive(result.substring(start, end)), values, 0)
            );
            if (replacement.isEmpty()) {
                if (result.indexOf('@') < end) {
                    throw new IllegalArgumentException("Missing UI control variable " + result.substring(start, end));
                }
                search = end;
            } else {
                result = result.substring(0, start) + replacement + result.substring(end);
                search = start;
            }
        }
        // A leading "@", left when the name part was empty, is dropped. "@$b" with $b set to
        // common.x gives common.x.
        return result.startsWith("@") ? result.substring(1) : result;
    }

    public boolean ignores(final String name) {
        final Definition definition = definitions.get(name);
        // ignored is evaluated against the globals only, not against any control scope.
        return definition != null && definition.value.has("ignored")
            && UiExpression.truth(resolveValue(definition.value.get("ignored"), globals, 0));
    }

    /**
     * Records single-control replace operations, whose value is a one-key object or a one-element
     * array of such an object, as "identity/control_name" mapped to the new key.
     */
    private void recordReplacements(final String identity, final JsonElement modifications) {
        if (!modifications.isJsonArray()) return;
        for (final var entry : modifications.getAsJsonArray()) {
            if (entry.isJsonObject() && "replace".equals(
                JsonUiProgram.string(entry.getAsJsonObject(), "operation")
            )) {
                final String target = JsonUiProgram.string(entry.getAsJsonObject(), "control_name");
                JsonElement value = entry.getAsJsonObject().get("value");
                if (value != null && value.isJsonArray() && value.getAsJsonArray().size() == 1) {
                    value = value.getAsJsonArray().get(0);
                }
                if (!target.isEmpty() && value != null && value.isJsonObject()
                    && value.getAsJsonObject().size() == 1) {
                    replacedControls.put(
                        identity + "/" + target,
                        value.getAsJsonObject().keySet().iterator().next()
                    );
                }
            }
        }
    }

    public String hudSidebarTemplate() {
        String name = "sidebar";
        String key = null;
        for (int depth = 0; depth < 16; depth++) {
            final String next = replacedControls.get("hud.root_panel/" + name);
            if (next == null) break;
            key = next;
            name = next.split("@", 2)[0];
        }
        if (key == null) return HUD_SIDEBAR;
        final String[] parts = key.split("@", 2);
        if (parts.length != 2) return null;
        return parts[1].contains(".") ? parts[1] : "hud." + parts[1];
    }

    public boolean defines(final String name) {
        return definitions.containsKey(name);
    }

    public static String builtinIdentity() {
        // Prefixes the built-in digest with a fixed number, so the string changes whenever any
        // built-in path or file content changes.
        return 9 + ":" + Builtins.IDENTITY;
    }

    /**
     * Hashes the path without its extension with SHA-256 and keeps only a .jpg suffix, so
     * "ui/a.png", "ui/a.tga" and "ui/a" share one identifier and "ui/a.jpg" gets its own. Unsafe
     * paths throw.
     */
    public static String textureId(final String path) {
        if (!safePath(path)) throw new IllegalArgumentException("Invalid UI texture");
        try {
            return "viabedrock:textures/server_ui/" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(textureBasename(path).getBytes(StandardCharsets.UTF_8))) + (path.endsWith(".jpg") ? ".jpg" : ".png");
        } catch (final NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private String resolvedTextureId(final String path) {
        final String basename = textureBasename(path);
        // Prefers the .jpg identifier when a .jpg with the same base name was loaded.
        final boolean jpeg = textureFiles.containsKey(basename + ".jpg");
        return textureId(basename + (jpeg ? ".jpg" : ".png"));
    }

    private JsonObject textureMetadata(final String texture) {
        // Texture metadata sits in a .json file beside the texture. A missing, malformed or
        // non-object file gives null.
        final byte[] metadata = textureFiles.get(textureBasename(texture) + ".json");
        if (metadata == null) return null;
        try {
            final JsonElement parsed = JsonParser.parseString(new String(metadata, StandardCharsets.UTF_8));
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (final JsonParseException malformed) {
            return null;
        }
    }

    private static String textureBasename(final String path) {
        // Strips one trailing .png, .jpg or .tga. Other extensions stay.
        return path.replaceAll("\\.(png|jpg|tga)$", "");
    }

    private static List<String> loadedPaths(final ResourcePack pack) {
        final var result = new LinkedHashSet<>(Builtins.PATHS);
        result.addAll(HOST_FILES);
        addDeclaredPaths(result, pack.content().get("ui/_ui_defs.json"));
        return List.copyOf(result);
    }

    private static void addDeclaredPaths(final Set<String> result, final byte[] definitions) {
        // Manifests over the size limit, or with more than 512 entries, add nothing. Only safe
        // string paths under ui/ are added.
        if (definitions == null || definitions.length > MAX_FILE_BYTES) return;
        try {
            final var paths = JsonParser.parseString(
                new String(definitions, StandardCharsets.UTF_8)
            ).getAsJsonObject().getAsJsonArray("ui_defs");
            if (paths == null || paths.size() > 512) return;
            for (final JsonElement path : paths) {
                if (path.isJsonPrimitive() && path.getAsJsonPrimitive().isString()
                    && safePath(path.getAsString()) && path.getAsString().startsWith("ui/")) {
                    result.add(path.getAsString());
                }
            }
        } catch (final RuntimeException ignored) {
            // Malformed manifests add no additional files.
        }
    }

    public static byte[] builtinFile(final String path) {
        final byte[] bytes = Builtins.FILES.get(path);
        // Returns a clone, so the shared built-in bytes cannot be altered through it.
        return bytes == null ? null : bytes.clone();
    }

    static Map<String, byte[]> builtinFiles() {
        return Builtins.FILES;
    }

    /**
     * Reads the bundled zip resource and returns nothing when it is absent. Directories, unsafe
     * names and entries beyond the first 4096 accepted files are skipped. Any read failure or size
     * overflow clears everything, so the result is either the whole archive or empty.
     */
    private static Map<String, byte[]> readBuiltinFiles() {
        final var files = new LinkedHashMap<String, byte[]>();
        try (final InputStream source = JsonUiProgram.class.getResourceAsStream("/assets/viabedrock/builtin_ui.zip")) {
            if (source == null) {
                return files;
            }
            try (final var zip = new ZipInputStream(source)) {
                int total = 0;
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    if (entry.isDirectory() || !safePath(entry.getName()) || files.size() >= 4096) continue;
                    // Reading one byte past 16 MiB shows when an entry is too large without
                    // buffering more of it. The running total caps the archive at 64 MiB.
                    final byte[] bytes = zip.readNBytes((16 << 20) + 1);
                    total += bytes.length;
                    if (bytes.length > 16 << 20 || total > 64 << 20) {
                        throw new IOException("Bundled UI exceeds limits");
                    }
                    files.put(entry.getName(), bytes);
                }
            }
            return files;
        } catch (final IOException malformed) {
            files.clear();
        }
        return files;
    }

    /**
     * Accepts non-empty relative paths of at most 256 characters without "..", a leading slash,
     * backslashes, colons, control characters or surrogate code points.
     */
    static boolean safePath(final String path) {
        return !path.isEmpty() && path.length() <= 256 && !path.contains("..")
            && !path.startsWith("/") && path.indexOf('\\') < 0 && path.indexOf(':') < 0
            && path.codePoints().noneMatch(value -> Character.isISOControl(value)
            || Character.getType(value) == Character.SURROGATE);
    }

    /**
     * Uses the declared font when usable, else a non-empty usable backup, else the declared name
     * anyway.
     */
    String fontType(final String declared, final String backup) {
        if (usableFont(declared)) return declared;
        return !backup.isEmpty() && usableFont(backup) ? backup : declared;
    }

    private boolean usableFont(final String name) {
        // The empty name and the four fixed names always count as usable. Any other name needs a
        // loaded font.
        return name.isEmpty() || name.equals("default") || name.equals("smooth")
            || name.equals("rune") || name.equals("unicode") || fonts.id(name) != null;
    }

    /**
     * Gives "" for a missing key or any value that is not a JSON string.
     */
    static String string(final JsonObject object, final String key) {
        final var value = object.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
            ? value.getAsString() : "";
    }

    /**
     * A resolved root, which may be null, plus the definitions and missing templates collected
     * while producing it. forceRenderBelow is false unless resolveScreen sets it.
     */
    public record Resolution(
        JsonObject root, Set<String> requiredDefinitions, Set<String> missingTemplates,
        boolean forceRenderBelow
    ) {
        public Resolution(
            final JsonObject root, final Set<String> requiredDefinitions, final Set<String> missingTemplates
        ) {
            this(root, requiredDefinitions, missingTemplates, false);
        }
    }

    /**
     * Holds the state of one resolve call: visited definitions, missing templates, control scopes
     * registered for binding lookups, collection and binding caches, and the node count. Nothing
     * in it is shared between calls.
     */
    private final class Session {
        private final UiBindings bindings;
        private final Set<String> requiredDefinitions = new LinkedHashSet<>();
        private final Set<String> missingTemplates = new LinkedHashSet<>();
        /**
         * Starts from the program's globals, and the binding globals override them.
         */
        private final Map<String, JsonElement> initial = new HashMap<>(globals);
        /**
         * Scope snapshots registered by control name for source_control_name lookups. A factory
         * instance swaps in a copy and restores the original afterwards.
         */
        private Map<String, Map<String, JsonElement>> controls = new HashMap<>();
        /**
         * Properties of the factory instance being expanded. Every control inside that instance
         * receives them as bound values.
         */
        private Map<String, JsonElement> factoryProperties = Map.of();
        private final Map<CollectionKey, UiBindings.Collection> collections = new HashMap<>();
        /**
         * Scopes whose rows were synthesized here instead of supplied by the bindings, keyed by
         * identity.
         */
        private final Map<UiBindings.Scope, UiBindings.Collection> generatedCollections = new IdentityHashMap<>();
        private final Map<UiBindings.Scope, Map<EngineKey, Map<String, JsonElement>>> engines = new IdentityHashMap<>();
        /**
         * One map per open parent of the controls registered among its children, so a sibling can
         * read another sibling's values.
         */
        private final Deque<Map<String, Map<String, JsonElement>>> siblingScopes = new ArrayDeque<>();
        /**
         * The controls whose bindings are being applied, innermost first, so a binding can find a
         * child of its own control.
         */
        private final Deque<BindingControl> bindingControls = new ArrayDeque<>();
        private int nodes;

        private Session(final UiBindings bindings) {
            this.bindings = bindings;
            initial.putAll(bindings.globals());
        }

        /**
         * The nearest enclosing generated scope of that collection wins. Otherwise the controller
         * supplies the collection under the controller-only scope chain.
         */
        private UiBindings.Collection collection(final String name, final UiBindings.Scope parent) {
            for (UiBindings.Scope candidate = parent; candidate != null; candidate = candidate.parent()) {
                if (name.equals(candidate.collection()) && generatedCollections.containsKey(candidate)) {
                    return generatedCollections.get(candidate);
                }
            }
            return controllerCollection(name, controllerScope(parent));
        }

        private UiBindings.Collection controllerCollection(final String name, final UiBindings.Scope parent) {
            return collections.computeIfAbsent(
                new CollectionKey(name, parent),
                key -> bindings.collection(key.name, key.parent)
            );
        }

        /**
         * Rebuilds the scope chain with the generated levels removed. A controller-owned level
         * whose index falls outside its collection collapses the whole result to null.
         */
        private UiBindings.Scope controllerScope(final UiBindings.Scope scope) {
            if (scope == null) return null;
            final UiBindings.Scope parent = controllerScope(scope.parent());
            if (generatedCollections.containsKey(scope)) return parent;
            final UiBindings.Collection entries = controllerCollection(scope.collection(), parent);
            return scope.index() >= 0 && scope.index() < entries.entries().size()
                ? new UiBindings.Scope(scope.collection(), scope.index(), parent) : null;
        }

        /**
         * Selects row index of the collection, the default collection when the name is empty.
         * Owned collections are looked up under parent, others under the current context. An
         * out-of-range index gives null, and a non-owned row is recorded as generated.
         */
        private UiBindings.Scope scope(
            final String collection, final int index, final UiBindings.Scope parent,
            final UiBindings.Scope context
        ) {
            final String name = collection.isEmpty() ? bindings.defaultCollection() : collection;
            final var entries = collection(name, bindings.ownsCollection(name) ? parent : context);
            if (index < 0 || index >= entries.entries().size()) return null;
            final var selected = new UiBindings.Scope(name, index, parent);
            if (!bindings.ownsCollection(name)) generatedCollections.put(selected, entries);
            return selected;
        }

        private Map<String, JsonElement> engine(
            final UiBindings.Scope scope, final String collection, final boolean details
        ) {
            // Caches per scope identity and per collection and details flag, so repeated bindings
            // in one scope query the controller once.
            return engines.computeIfAbsent(scope, ignored -> new HashMap<>())
                .computeIfAbsent(
                    new EngineKey(collection, details),
                    key -> resolveEngine(scope, key.collection, key.details)
                );
        }

        private Map<String, JsonElement> resolveEngine(
            final UiBindings.Scope scope, final String collection, final boolean details
        ) {
            // The control's own binding values, with #collection_index added for a generated row.
            if (collection.isEmpty()) {
                final var values = new HashMap<>(bindings.bindings(controllerScope(scope)));
                if (scope != null && generatedCollections.containsKey(scope)) {
                    values.put("#collection_index", new JsonPrimitive(scope.index()));
                }
                return values;
            }
            // A non-details binding to a collection found in the scope chain reads that row. A
            // generated row overlays its entry on the globals.
            for (UiBindings.Scope candidate = scope; !details && candidate != null; candidate = candidate.parent()) {
                if (candidate.collection().equals(collection)) {
                    if (generatedCollections.containsKey(candidate)) {
                        final var values = new HashMap<>(bindings.globals());
                        values.putAll(generatedCollections.get(candidate).entries().get(candidate.index()));
                        return values;
                    }
                    return bindings.bindings(controllerScope(candidate));
                }
            }
            // Otherwise it reads the collection's details over the globals.
            final var entries = collection(collection, scope);
            final var values = new HashMap<>(bindings.globals());
            values.putAll(entries.details());
            return values;
        }

        /**
         * Expands one control into an output node. It merges the template, overrides and matching
         * instance-path definitions, gathers variables, selects the collection scope, applies
         * bindings and registers the control's values for later lookups. Then it copies and
         * resolves properties, textures, animations, text and font, and expands children unless
         * the control is hidden outside a state branch. It returns null when the control is
         * ignored.
         */
        private JsonObject expand(
            final String reference, final JsonObject overrides, final Map<String, JsonElement> inherited,
            final UiBindings.Scope scope, final ManualGrid parentGrid, final int depth
        ) {
            // The count covers the whole session, while depth covers only the current path.
            if (++nodes > JsonUiProgram.MAX_SCENE_NODES || depth > 64) {
                throw new IllegalArgumentException("UI scene exceeds limits");
            }
            final String resolvedName = JsonUiProgram.substitute(reference, inherited);
            final String[] parts = resolvedName.split("@", 2);
            final String name = parts[0];
            final String declaredBase = parts.length == 2 ? parts[1] : name;
            final String baseName = parts.length == 2 && !declaredBase.contains(".")
                ? UiExpression.text(inherited.get("$__namespace")) + "." + declaredBase : declaredBase;
            JsonObject base = template(baseName, requiredDefinitions);
            // expandChild turns this into a recorded missing template and drops the child. At the
            // top level it propagates to the caller.
            if (base == null && parts.length == 2) throw new MissingControlException(baseName);
            JsonObject control = base == null ? new JsonObject() : base;
            merge(control, overrides);
            String namespace = base != null && baseName.contains(".")
                ? baseName.substring(0, baseName.indexOf('.')) : "";
            List<String> templatePaths = JsonUiProgram.this.definitionPaths(baseName);
            final var instancePaths = new LinkedHashSet<String>();
            final JsonElement ancestors = inherited.get("$__definition_paths");
            // Each ancestor path plus "/" plus this name is a candidate nested definition, for
            // example hud.root_panel/sidebar. Candidates that prefix no definition are skipped
            // early.
            if (!name.isEmpty() && ancestors != null && ancestors.isJsonArray()) {
                for (final JsonElement ancestor : ancestors.getAsJsonArray()) {
                    final String path = ancestor.getAsString() + "/" + name;
                    if (!JsonUiProgram.this.definitionPrefixes().contains(path)) continue;
                    instancePaths.add(path);
                    final Definition definition = JsonUiProgram.this.definitions.get(path);
                    if (definition == null || overrides.has(PATHS_APPLIED)) continue;
                    requiredDefinitions.add(path);
                    // A nested definition without a parent is merged over the control. One with a
                    // parent rebuilds the control from that parent's template, and its paths and
                    // namespace become the control's.
                    if (definition.parent.isEmpty()) {
                        merge(control, definition.value);
                    } else {
                        control = JsonUiProgram.this.template(definition.parent, requiredDefinitions);
                        if (control == null) throw new MissingControlException(definition.parent);
                        merge(control, overrides);
                        merge(control, definition.value);
                        templatePaths = JsonUiProgram.this.definitionPaths(definition.parent);
                        namespace = definition.parent.substring(0, definition.parent.indexOf('.'));
                    }
                }
            }
            // Modifications run after all merges, so instance definitions can also modify arrays.
            JsonUiProgram.applyModifications(control);
            final UiBindingValues values = new UiBindingValues(inherited);
            // The instance path grows by "/name" at each level and keys the retained state and
            // collection windows.
            values.put("$__instance_path", new JsonPrimitive(
                UiExpression.text(inherited.get("$__instance_path")) + "/" + name
            ));
            // The template ancestry plus the matched instance paths become the ancestors that
            // children use for their nested lookups.
            final var paths = new LinkedHashSet<>(templatePaths);
            paths.addAll(instancePaths);
            if (paths.size() > JsonUiProgram.MAX_NODES) {
                throw new IllegalArgumentException("UI definition path scope exceeds limits");
            }
            final var pathScope = new JsonArray();
            paths.forEach(pathScope::add);
            values.put("$__definition_paths", pathScope);
            if (!namespace.isEmpty()) {
                values.put("$__namespace", new JsonPrimitive(namespace));
            }
            // True placeholders stand while declarations' requires conditions and the collection
            // index are evaluated. The control's own visible and enabled values replace them
            // before binding.
            values.put("#visible", new JsonPrimitive(true));
            // Without an inherited effective visibility, at the root, the parent counts as
            // visible.
            final boolean parentVisible = !inherited.containsKey("$__effective_visible")
                || UiExpression.truth(inherited.get("$__effective_visible"));
            values.put("#enabled", new JsonPrimitive(true));
            JsonUiProgram.declarations(control, values);
            if (control.has("collection_name")) {
                values.put("$__collection_name", JsonUiProgram.collectionName(control.get("collection_name"), values));
            }
            final JsonElement collectionIndex = JsonUiProgram.resolveValue(control.get("collection_index"), values, 0);
            UiBindings.Scope selectedScope;
            if (parentGrid != null) {
                // An ignored grid cell is dropped before it is registered.
                if (UiExpression.truth(JsonUiProgram.resolveValue(control.get("ignored"), inherited, 0))) return null;
                final int[] position = integerPair(
                    JsonUiProgram.resolveValue(control.get("grid_position"), values, 0), "grid position"
                );
                final int index;
                try {
                    // Row-major cell index: with 3 columns, grid_position [1, 2] gives 3 * 2 + 1 =
                    // 7. Overflow throws.
                    index = Math.addExact(Math.multiplyExact(parentGrid.columns, position[1]), position[0]);
                } catch (final ArithmeticException overflow) {
                    throw new IllegalArgumentException("UI grid index exceeds its range", overflow);
                }
                // When the current scope already belongs to the grid's collection, the cell is a
                // sibling row, so the scope's parent is used.
                final UiBindings.Scope parent = scope != null && parentGrid.collection.equals(scope.collection())
                    ? scope.parent() : scope;
                selectedScope = scope(parentGrid.collection, index, parent, scope);
                if (selectedScope == null) throw new IllegalArgumentException("Manual UI grid index is outside its collection");
            } else if (control.has("collection_index")) {
                // collection_index must be an integral number. 2.0 is accepted and 2.5 throws.
                if (!collectionIndex.isJsonPrimitive() || !collectionIndex.getAsJsonPrimitive().isNumber()
                    || collectionIndex.getAsDouble() != collectionIndex.getAsInt()) {
                    throw new IllegalArgumentException("Invalid UI collection index");
                }
                // The collection comes from the control's own collection_name, then an inherited
                // one, then the current scope, then the default collection.
                final String collection = control.has("collection_name")
                    ? UiExpression.text(JsonUiProgram.collectionName(control.get("collection_name"), values))
                    : values.containsKey("$__collection_name") ? UiExpression.text(values.get("$__collection_name"))
                    : scope == null ? bindings.defaultCollection() : scope.collection();
                final UiBindings.Scope parent = scope != null && collection.equals(scope.collection())
                    ? scope.parent() : scope;
                selectedScope = scope(collection, collectionIndex.getAsInt(), parent, scope);
            } else {
                selectedScope = scope;
            }
            // Variables of the previous scope are removed before the selected scope's are added,
            // so one row's variables never leak into another.
            bindings.variables(controllerScope(scope)).keySet().forEach(values::remove);
            values.putAll(bindings.variables(controllerScope(selectedScope)));
            if (selectedScope != null && generatedCollections.containsKey(selectedScope)) {
                values.put("#collection_index", new JsonPrimitive(selectedScope.index()));
            }
            if (control.has("collection_length")) {
                values.put("#collection_length", JsonUiProgram.resolveValue(control.get("collection_length"), values, 0));
            }
            // The control's own visible, enabled, alpha and propagate_alpha are resolved first, so
            // bindings can override them.
            values.put("#visible", control.has("visible") ? JsonUiProgram.resolveValue(control.get("visible"), values, 0) : new JsonPrimitive(true));
            values.put("#enabled", control.has("enabled") ? JsonUiProgram.resolveValue(control.get("enabled"), values, 0) : new JsonPrimitive(true));
            values.put("#alpha", control.has("alpha") ? JsonUiProgram.resolveValue(control.get("alpha"), values, 0) : new JsonPrimitive(1));
            values.put("#propagateAlpha", control.has("propagate_alpha") ? JsonUiProgram.resolveValue(control.get("propagate_alpha"), values, 0) : new JsonPrimitive(false));
            final var bound = bind(control, name, values, selectedScope);
            // Component state is looked up under toggle_view_binding_name when set, otherwise
            // under the control's name. It overrides bound values and counts as bound.
            final String componentAlias = UiExpression.text(
                JsonUiProgram.resolveValue(control.get("toggle_view_binding_name"), values, 0)
            );
            final var componentState = bindings.controlBindings(
                componentAlias.isEmpty() ? name : componentAlias
            );
            values.putAll(componentState);
            bound.addAll(componentState.keySet());
            final boolean visible = parentVisible && UiExpression.truth(values.get("#visible"));
            values.put("$__effective_visible", new JsonPrimitive(visible));
            // Registered before the ignored check and before children expand, so later siblings
            // and bindings elsewhere can read this control even when it is ignored. putIfAbsent
            // keeps the first registration per name in each open parent.
            final Map<String, JsonElement> registered = values.snapshot();
            controls.put(name, registered);
            for (final var siblings : siblingScopes) siblings.putIfAbsent(name, registered);
            final String toggleAlias = UiExpression.text(
                JsonUiProgram.resolveValue(control.get("toggle_view_binding_name"), values, 0)
            );
            if (!toggleAlias.isEmpty()) {
                controls.put(toggleAlias, registered);
            }
            if (UiExpression.truth(JsonUiProgram.resolveValue(control.get("ignored"), inherited, 0))) {
                return null; // still registered above
            }
            final boolean stateBranch = UiExpression.truth(inherited.get("$__state_branch"));
            final var node = new JsonObject();
            node.addProperty("name", name);
            // Non-variable properties are copied resolved. text_box_name and collection_name
            // resolve as property data, keeping "#name" literal.
            for (final var entry : control.entrySet()) {
                if (!entry.getKey().startsWith("$")
                    && !JsonUiProgram.UNRESOLVED_CONTROL_KEYS.contains(entry.getKey())) {
                    node.add(entry.getKey(), JsonUiProgram.resolveValue(
                        entry.getValue(), values, 0,
                        entry.getKey().equals("text_box_name") || entry.getKey().equals("collection_name")
                    ));
                }
            }
            for (int index = 0; index < BOUND_PROPERTIES.size(); index++) {
                final String property = BOUND_PROPERTIES.get(index);
                final String key = BOUND_PROPERTY_KEYS.get(index);
                // Bound values overwrite the copied properties, but an authored text starting with
                // "#", "$" or "(" keeps its resolved form, and an offset must be a two-element
                // array. A collection_length array becomes its size, so [a, b, c] gives 3.
                if ((bound.contains(key)
                    || property.equals("collection_length") && control.has(property)
                    || JsonUiProgram.ALWAYS_BOUND_PROPERTIES.contains(property)) && values.containsKey(key)) {
                    final JsonElement authored = control.get(property);
                    if (property.equals("text") && authored != null && authored.isJsonPrimitive()
                        && authored.getAsJsonPrimitive().isString() && Set.of('#', '$', '(')
                        .contains(authored.getAsString().isEmpty() ? ' ' : authored.getAsString().charAt(0))) {
                        continue;
                    }
                    final JsonElement value = values.get(key);
                    if (property.equals("offset") && (!value.isJsonArray() || value.getAsJsonArray().size() != 2)) {
                        continue;
                    }
                    node.add(property, property.equals("collection_length") && value.isJsonArray()
                        ? new JsonPrimitive(value.getAsJsonArray().size()) : value);
                }
            }
            node.add("propagate_alpha", values.get("#propagateAlpha"));
            // property_bag lists every bound property with its current value.
            if (!bound.isEmpty()) {
                final var eventProperties = new JsonObject();
                for (final String property : bound) {
                    eventProperties.add(property, values.get(property));
                }
                node.add("property_bag", eventProperties);
            }
            // visible is the effective visibility, this control's and every ancestor's. Inside a
            // state branch, visible_when_active holds the control's own value.
            node.addProperty("visible", visible);
            if (stateBranch) {
                node.addProperty("visible_when_active", UiExpression.truth(values.get("#visible")));
            }
            if (!node.has("type")) node.addProperty("type", "panel");
            // Dropdowns are emitted as toggles. Textures are kept only on images, buttons and
            // toggles.
            if ("dropdown".equals(JsonUiProgram.string(node, "type"))) {
                node.addProperty("type", "toggle");
            }
            if (!Set.of("image", "button", "toggle").contains(JsonUiProgram.string(node, "type"))) {
                node.remove("texture");
                node.remove("texture_file_system");
            }
            // A bound grid size must resolve to two non-negative integers, or it throws.
            if ("grid".equals(JsonUiProgram.string(node, "type")) && control.has("grid_dimension_binding")) {
                final JsonElement dimensions = JsonUiProgram.resolveValue(
                    control.get("grid_dimension_binding"), values, 0
                );
                if (!dimensions.isJsonArray()) {
                    throw new IllegalArgumentException("Missing UI grid dimension binding");
                }
                integerPair(dimensions, "bound grid dimensions");
                node.add("grid_dimensions", dimensions);
            }
            if (node.has("texture")) {
                final String texture = UiExpression.text(node.get("texture"));
                // A url texture of "loading" is dropped. Other url textures must be https with a
                // host, no user info, no fragment and at most 8192 characters.
                if ("loading".equals(texture) && "url".equals(JsonUiProgram.string(node, "texture_file_system"))) {
                    node.remove("texture");
                    node.remove("texture_file_system");
                } else if (!texture.isEmpty() && "url".equals(JsonUiProgram.string(node, "texture_file_system"))) {
                    final var source = URI.create(texture);
                    if (texture.length() > 8_192 || !"https".equalsIgnoreCase(source.getScheme())
                        || source.getHost() == null || source.getUserInfo() != null
                        || source.getFragment() != null) {
                        throw new IllegalArgumentException("Unsupported UI texture URL");
                    }
                } else if (!texture.isEmpty() && JsonUiProgram.safePath(texture)) {
                    node.addProperty("texture", JsonUiProgram.this.resolvedTextureId(texture));
                    final var properties = JsonUiProgram.this.textureMetadata(texture);
                    if (properties != null) {
                        if (properties.has("meta") && !properties.get("meta").isJsonNull()) {
                            node.add("aseprite", UiAsepriteMetadata.resolve(properties));
                        } else for (final String property : List.of("nineslice_size", "base_size")) {
                            if (properties.has(property)) node.add(property, properties.get(property));
                        }
                    }
                } else if (!texture.isEmpty()) {
                    throw new IllegalArgumentException("Unsupported UI texture path");
                }
            }
            final var animationRoots = new JsonArray();
            final var animationTracks = new JsonArray();
            final var animationIndices = new LinkedHashMap<String, Integer>();
            // A property whose string starts with "@" names an animation. It is compiled into
            // tracks and removed, and a missing animation here drops the whole control through
            // expandChild.
            for (final String property : List.of("alpha", "offset", "size", "color", "uv")) {
                final JsonElement animationReference = node.get(property);
                if (animationReference == null || !animationReference.isJsonPrimitive()
                    || !animationReference.getAsJsonPrimitive().isString()
                    || !animationReference.getAsString().startsWith("@")) continue;
                final int root = animation(animationReference.getAsString(), values, animationTracks, animationIndices);
                if (!animationRoots.asList().contains(new JsonPrimitive(root))) animationRoots.add(root);
                node.remove(property);
            }
            if (node.has("anims") && node.get("anims").isJsonArray()) {
                // Entries in anims are compiled the same way. A missing one is rolled back and
                // recorded, and the rest still apply.
                for (final JsonElement animationReference : node.getAsJsonArray("anims")) {
                    if (!animationReference.isJsonPrimitive() || !animationReference.getAsJsonPrimitive().isString()) continue;
                    final int trackCount = animationTracks.size();
                    try {
                        final int root = animation(animationReference.getAsString(), values, animationTracks, animationIndices);
                        if (!animationRoots.asList().contains(new JsonPrimitive(root))) animationRoots.add(root);
                    } catch (final MissingControlException missing) {
                        while (animationTracks.size() > trackCount) animationTracks.remove(animationTracks.size() - 1);
                        animationIndices.values().removeIf(existingIndex -> existingIndex >= trackCount);
                        missingTemplates.add(missing.getMessage());
                    }
                }
            }
            if (!animationRoots.isEmpty()) {
                final var program = new JsonObject();
                program.add("roots", animationRoots);
                program.add("tracks", animationTracks);
                node.add("animation_program", program);
            }
            // Labels carry text, and custom hover_text_renderer controls carry hover_text. Other
            // types get no text handling.
            final String textProperty = "label".equals(JsonUiProgram.string(node, "type")) ? "text"
                : "custom".equals(JsonUiProgram.string(node, "type"))
                && "hover_text_renderer".equals(JsonUiProgram.string(node, "renderer")) ? "hover_text" : "";
            if (!textProperty.isEmpty() && node.has(textProperty) && !node.get(textProperty).isJsonNull()) {
                String text = UiExpression.text(node.get(textProperty));
                // Text is translated unless localize is present and false. It is cut at the first
                // NUL character and stored with a formatted component.
                if (!node.has("localize") || UiExpression.truth(node.get("localize"))) {
                    text = JsonUiProgram.this.translator.apply(text);
                }
                final int terminator = text.indexOf('\0');
                if (terminator >= 0) text = text.substring(0, terminator);
                node.addProperty(textProperty, text);
                node.addProperty("localize", false);
                node.add(
                    textProperty + "_component",
                    TextUtil.textComponentToGson(TextUtil.stringToTextComponent(
                        text, JsonUiProgram.this.formattingColors
                    ))
                );
            }
            // Font origin settings are never copied from authored data. They come only from the
            // chosen font.
            node.remove("font_origin_scale");
            node.remove("font_origin_snap");
            final String fontType = JsonUiProgram.this.fontType(JsonUiProgram.string(node, "font_type"), JsonUiProgram.string(node, "backup_font_type"));
            final String font = JsonUiProgram.this.fonts.id(fontType, JsonUiProgram.string(node, textProperty));
            if (font != null) {
                node.addProperty("font", font);
                // Origin and line height apply only when the chosen font is the font type's own,
                // not one picked for the specific text.
                if (font.equals(JsonUiProgram.this.fonts.id(fontType))) {
                    if (JsonUiProgram.this.fonts.snapsOrigin(fontType)) {
                        node.addProperty("font_origin_scale", JsonUiProgram.this.fonts.originScale(fontType));
                    } else {
                        node.addProperty("font_origin_snap", false);
                    }
                }
                final Double lineHeight = JsonUiProgram.this.fonts.lineHeight(fontType);
                if (lineHeight != null && font.equals(JsonUiProgram.this.fonts.id(fontType))) {
                    node.addProperty("font_line_height", lineHeight);
                }
            }
            bindings.decorate(node, control, values, controllerScope(selectedScope));

            final var children = new JsonArray();
            // Children of a hidden control outside a state branch are not expanded, so their
            // controls are never registered.
            if (!visible && !stateBranch) {
                node.add("children", children);
                return node;
            }
            // Each expansion of children opens a fresh sibling map, removed in finally even when a
            // child throws.
            siblingScopes.push(new HashMap<>());
            try {
                expandChildren(control, node, children, values, selectedScope, depth);
            } finally {
                siblingScopes.pop();
            }
            node.add("children", children);
            return node;
        }

        /**
         * Expands authored children first, then cells produced by a factory, slider steps or grid
         * template, appending all of them to children in that order. A non-null controls value
         * that is not an array throws.
         */
        private void expandChildren(
            final JsonObject control, final JsonObject node, final JsonArray children,
            final Map<String, JsonElement> values, final UiBindings.Scope selectedScope, final int depth
        ) {
            final var childControls = JsonUiProgram.resolveControls(control.get("controls"), values);
            if (childControls.isJsonArray()) {
                children(
                    childControls.getAsJsonArray(), children, values, selectedScope,
                    depth, stateControls(node), manualGrid(node)
                );
            } else if (!childControls.isJsonNull()) {
                throw new IllegalArgumentException("Invalid UI controls collection");
            }
            final boolean templateGrid = "grid".equals(JsonUiProgram.string(control, "type"))
                && control.has("grid_item_template");
            final JsonElement factoryValue =
                control.has("factory") ? JsonUiProgram.resolveValue(control.get("factory"), values, 0) : JsonNull.INSTANCE;
            final JsonObject factory =
                factoryValue.isJsonObject() ? factoryValue.getAsJsonObject() : null;
            final JsonElement factoryIds = factory == null ? JsonNull.INSTANCE
                : JsonUiProgram.resolveValue(factory.get("control_ids"), values, 0);
            // A factory with a control_name or a non-empty control_ids fills the cells itself, so
            // the grid item template is not expanded as well.
            final boolean factoryOwnsCells = factory != null
                && (factory.has("control_name")
                || factoryIds.isJsonObject() && !factoryIds.getAsJsonObject().isEmpty());
            if (factory != null) {
                // A template grid with a factory control_name fills its cells from that control,
                // one per collection row.
                if (templateGrid && factory.has("control_name")) {
                    node.addProperty("factory_name", UiExpression.text(
                        JsonUiProgram.resolveValue(factory.get("name"), values, 0)
                    ));
                    gridCollection(
                        UiExpression.text(JsonUiProgram.resolveValue(factory.get("control_name"), values, 0)),
                        node, children, values, selectedScope, depth
                    );
                } else if ("slider".equals(JsonUiProgram.string(node, "type")) && factoryIds.isJsonObject()) sliderSteps(
                    factoryIds.getAsJsonObject(), node, children, values, selectedScope, depth
                );
                else factory(control, factory, node, children, values, selectedScope, depth);
            }
            if ("factory".equals(JsonUiProgram.string(control, "type"))
                && (control.has("control_ids") || control.has("control_name"))) {
                factory(control, control, node, children, values, selectedScope, depth);
            }
            if (templateGrid && !factoryOwnsCells) gridCollection(UiExpression.text(
                JsonUiProgram.resolveValue(control.get("grid_item_template"), values, 0)
            ), node, children, values, selectedScope, depth);
        }

        private int animation(
            final String reference, final Map<String, JsonElement> values, final JsonArray tracks,
            final Map<String, Integer> indices
        ) {
            String next = animationName(reference, UiExpression.text(values.get("$__namespace")));
            final int root = indices.getOrDefault(next, tracks.size());
            JsonObject previous = null;
            while (!next.isEmpty()) {
                final Integer existing = indices.get(next);
                if (existing == null) {
                    if (tracks.size() >= 256) {
                        throw new IllegalArgumentException("UI animation graph exceeds track limit");
                    }
                    final JsonObject definition = template(next, requiredDefinitions);
                    if (definition == null) throw new MissingControlException(next);
                    final var animated = new HashMap<>(values);
                    JsonUiProgram.declarations(definition, animated);
                    final var track = new JsonObject();
                    for (final var entry : definition.entrySet()) {
                        if (!entry.getKey().startsWith("$")) {
                            track.add(entry.getKey(), JsonUiProgram.resolveValue(entry.getValue(), animated, 0));
                        }
                    }
                    final int index = tracks.size();
                    indices.put(next, index);
                    if (previous != null) previous.addProperty("next_index", index);
                    tracks.add(track);
                    final String successor = JsonUiProgram.string(track, "next");
                    // An unqualified successor takes the namespace of the current animation.
                    next = successor.isEmpty() ? "" : animationName(
                        successor, next.substring(0, next.indexOf('.'))
                    );
                    previous = track;
                    continue;
                }
                if (previous != null) previous.addProperty("next_index", existing);
                break;
            }
            return root;
        }

        private static String animationName(final String reference, final String namespace) {
            // Strips a leading "@" and adds the namespace when the name has no dot.
            final String name = reference.startsWith("@") ? reference.substring(1) : reference;
            return name.contains(".") ? name : namespace + "." + name;
        }

        private JsonObject expandChild(
            final String reference, final JsonObject overrides, final Map<String, JsonElement> inherited,
            final UiBindings.Scope scope, final ManualGrid parentGrid, final int depth
        ) {
            // A missing template drops only this child and is recorded in missingTemplates.
            try {
                return expand(reference, overrides, inherited, scope, parentGrid, depth);
            } catch (final MissingControlException missing) {
                missingTemplates.add(missing.getMessage());
                return null;
            }
        }

        private void children(
            final JsonArray input, final JsonArray output, final Map<String, JsonElement> values,
            final UiBindings.Scope scope, final int depth, final Set<String> stateControls,
            final ManualGrid grid
        ) {
            for (final JsonElement element : input) {
                if (!element.isJsonObject()) throw new IllegalArgumentException("Invalid UI child");
                for (final var entry : element.getAsJsonObject().entrySet()) {
                    if (!entry.getValue().isJsonObject()) {
                        throw new IllegalArgumentException("Invalid UI control");
                    }
                    final String name = JsonUiProgram.substitute(entry.getKey(), values).split("@", 2)[0];
                    final Map<String, JsonElement> context;
                    // Children named by the parent's state properties, such as checked_control,
                    // expand as state branches and so keep their children while hidden.
                    if (stateControls.contains(name)) {
                        context = new UiBindingValues(values);
                        context.put("$__state_branch", new JsonPrimitive(true));
                    } else {
                        context = values;
                    }
                    final var child = expandChild(
                        entry.getKey(), entry.getValue().getAsJsonObject(), context,
                        scope, grid, depth + 1
                    );
                    if (child != null) output.add(child);
                }
            }
        }

        private static ManualGrid manualGrid(final JsonObject node) {
            // A grid without an item template but with a collection places its children by
            // grid_position. The first dimension gives the column count, and missing dimensions
            // give 0 columns.
            if ("grid".equals(JsonUiProgram.string(node, "type"))
                && JsonUiProgram.string(node, "grid_item_template").isEmpty()
                && !JsonUiProgram.string(node, "collection_name").isEmpty()) {
                return new ManualGrid(
                    JsonUiProgram.string(node, "collection_name"),
                    integerPair(node.get("grid_dimensions"), "grid dimensions")[0]
                );
            }
            return null;
        }

        /**
         * A missing or null value gives [0, 0]. Otherwise it needs exactly two non-negative
         * integral numbers: [2.0, 3] gives [2, 3], and 2.5 throws.
         */
        private static int[] integerPair(final JsonElement value, final String property) {
            if (value == null || value.isJsonNull()){
                return new int[]{0, 0};
            }
            if (!value.isJsonArray() || value.getAsJsonArray().size() != 2) {
                throw new IllegalArgumentException("Invalid UI " + property);
            }
            final var pair = new int[2];
            for (int axis = 0; axis < 2; axis++) {
                final JsonElement number = value.getAsJsonArray().get(axis);
                if (!number.isJsonPrimitive() || !number.getAsJsonPrimitive().isNumber()) {
                    throw new IllegalArgumentException("Invalid UI " + property);
                }
                try {
                    pair[axis] = number.getAsBigDecimal().intValueExact();
                } catch (final ArithmeticException malformed) {
                    throw new IllegalArgumentException("Invalid UI " + property, malformed);
                }
                if (pair[axis] < 0) throw new IllegalArgumentException("Invalid UI " + property);
            }
            return pair;
        }

        private static Set<String> stateControls(final JsonObject node) {
            // Only sliders, slider boxes and toggles have state controls. Their names are taken
            // from the listed properties.
            final List<String> properties = switch (JsonUiProgram.string(node, "type")) {
                case "slider" -> List.of("default_control", "hover_control");
                case "slider_box" -> List.of(
                    "default_control", "hover_control", "locked_control", "indent_control"
                );
                case "toggle" -> List.of(
                    "checked_control", "unchecked_control", "checked_hover_control",
                    "unchecked_hover_control", "checked_locked_control", "unchecked_locked_control",
                    "checked_locked_hover_control", "unchecked_locked_hover_control"
                );
                default -> List.of();
            };
            final var names = new HashSet<String>();
            for (final String property : properties) {
                final String name = JsonUiProgram.string(node, property);
                if (!name.isEmpty()) names.add(name);
            }
            return names;
        }

        private Map<String, JsonElement> created(final Map<String, JsonElement> values, final JsonObject owner) {
            // Keeps bindings, internal values, the owner's declared variables and globals.
            final var result = new HashMap<String, JsonElement>();
            // Keeps # bindings and $__ internal values but drops inherited plain variables, then
            // adds back the owner's declared variables and their |default forms. Program globals
            // follow, and binding globals override them.
            values.forEach((valueKey, valueEntry) -> {
                if (!valueKey.startsWith("$") || valueKey.startsWith("$__")) {
                    result.put(valueKey, valueEntry);
                }
            });
            final var declared = new HashSet<String>();
            owner.keySet().stream().filter(ownerKey -> ownerKey.startsWith("$")).forEach(declared::add);
            if (owner.has("variables")) {
                final var sets = owner.get("variables");
                for (final var set : sets.isJsonArray() ? sets.getAsJsonArray().asList() : List.of(sets)) {
                    if (set.isJsonObject()) {
                        set.getAsJsonObject().keySet().stream().filter(setKey -> setKey.startsWith("$"))
                            .forEach(declared::add);
                    }
                }
            }
            for (final String key : declared) {
                final String variable = key.split("\\|", 2)[0];
                for (final String scoped : List.of(variable, variable + "|default")) {
                    final var value = values.get(scoped);
                    if (value != null) result.put(scoped, value);
                }
            }
            JsonUiProgram.this.globals.forEach((globalKey, globalValue) -> {
                if (globalKey.startsWith("$")) result.put(globalKey, globalValue);
            });
            bindings.globals().forEach((globalKey, globalValue) -> {
                if (globalKey.startsWith("$")) result.put(globalKey, globalValue);
            });
            return result;
        }

        private void sliderSteps(
            final JsonObject ids, final JsonObject node, final JsonArray children,
            final Map<String, JsonElement> values, final UiBindings.Scope scope, final int depth
        ) {
            // Expands each listed step variant that the ids provide, with $step_offset [0, 0], and
            // tags it with its variant name.
            node.addProperty("factory_name", "slider_step_factory");
            final var stepValues = new HashMap<>(values);
            final var origin = new JsonArray();
            origin.add(0);
            origin.add(0);
            stepValues.put("$step_offset", origin);
            for (final String variant : List.of(
                "slider_step", "slider_step_hover", "slider_step_progress", "slider_step_progress_hover"
            )) {
                final JsonElement reference = ids.get(variant);
                if (reference == null) continue;
                final var child = expandChild(
                    UiExpression.text(JsonUiProgram.resolveValue(reference, values, 0)),
                    new JsonObject(), stepValues, scope, null, depth + 1
                );
                if (child != null) {
                    child.addProperty("slider_step_variant", variant);
                    children.add(child);
                }
            }
        }

        /**
         * Fills a factory's children. Instances from the bindings come first, limited to the
         * newest max_children_size. Otherwise a control_name gives one child, for a factory-type
         * node, or one per collection row. Otherwise control_ids picks the entry for the bindings'
         * factory key, or one entry per collection_length element.
         */
        private void factory(
            final JsonObject owner, final JsonObject factory, final JsonObject node,
            final JsonArray children, final Map<String, JsonElement> values,
            final UiBindings.Scope scope, final int depth
        ) {
            final JsonElement controlIds = JsonUiProgram.resolveValue(factory.get("control_ids"), values, 0);
            node.addProperty("factory_name", UiExpression.text(JsonUiProgram.resolveValue(factory.get("name"), values, 0)));
            final String name = JsonUiProgram.string(node, "factory_name").isEmpty()
                ? JsonUiProgram.string(node, "name") : JsonUiProgram.string(node, "factory_name");
            final var instances = bindings.factoryInstances(name, controllerScope(scope));
            if (instances != null) {
                node.addProperty("factory_name", name);
                final var identities = new HashSet<Long>();
                // Without max_children_size every instance is kept; otherwise only the newest ones.
                final JsonElement maximum = JsonUiProgram.resolveValue(factory.get("max_children_size"), values, 0);
                int start = 0;
                if (!maximum.isJsonNull()) {
                    // The limit must be an integer from 0 to MAX_NODES. With 10 instances and a
                    // limit of 4, instances 6 to 9 are kept.
                    if (!maximum.isJsonPrimitive() || !maximum.getAsJsonPrimitive().isNumber()
                        || maximum.getAsDouble() != maximum.getAsInt()
                        || maximum.getAsInt() < 0 || maximum.getAsInt() > JsonUiProgram.MAX_NODES) {
                        throw new IllegalArgumentException("Invalid UI factory child limit");
                    }
                    start = Math.max(0, instances.size() - maximum.getAsInt());
                }
                for (final var instance : instances.subList(start, instances.size())) {
                    // Two instances with the same id throw.
                    if (!identities.add(instance.id())) {
                        throw new IllegalArgumentException("Duplicate UI factory creation identity");
                    }
                    factoryInstance(owner, factory, children, values, scope, depth, instance);
                }
            } else if (factory.has("control_name")) {
                final String reference = UiExpression.text(JsonUiProgram.resolveValue(factory.get("control_name"), values, 0));
                if ("factory".equals(JsonUiProgram.string(node, "type"))) {
                    final var child = expandChild(reference, new JsonObject(), created(values, owner), scope, null, depth + 1);
                    if (child != null) children.add(child);
                } else {
                    // The row count comes from the node's own collection_length when present, else
                    // from the global #collection_length.
                    final JsonElement length = node.has("collection_length") ? values.get("#collection_length") : bindings.globals().get("#collection_length");
                    collection(reference, children, created(values, owner), scope, JsonUiProgram.string(node, "collection_name"), depth, length == null ? null : collectionCount(length));
                }
            } else if (controlIds.isJsonObject()) {
                final var ids = controlIds.getAsJsonObject();
                if ("factory".equals(JsonUiProgram.string(node, "type"))) {
                    final var selected = ids.get(bindings.factoryKey());
                    if (selected != null) {
                        final var child = expandChild(UiExpression.text(JsonUiProgram.resolveValue(selected, values, 0)), new JsonObject(), created(values, owner), scope, null, depth + 1);
                        if (child != null) children.add(child);
                    }
                } else {
                    final JsonElement collection = node.has("collection_length") ? values.get("#collection_length") : bindings.globals().get("#collection_length");
                    // collection_length is either the array itself or the name of an array value.
                    // Each element's text selects the control_ids entry for that row, and elements
                    // with no entry are skipped.
                    final JsonElement entries = collection != null && collection.isJsonArray() ? collection : values.get(UiExpression.text(collection));
                    if (entries != null && entries.isJsonArray()) {
                        final var rows = collectionScopes(
                            JsonUiProgram.string(node, "collection_name"), scope, entries.getAsJsonArray().size()
                        );
                        int index = 0;
                        for (final JsonElement entry : entries.getAsJsonArray()) {
                            final int elementIndex = index++;
                            final JsonElement selected = ids.get(UiExpression.text(entry));
                            if (selected == null) continue;
                            final var context = created(values, owner);
                            context.put("#collection_index", new JsonPrimitive(elementIndex));
                            final var child = expandChild(UiExpression.text(
                                JsonUiProgram.resolveValue(selected, values, 0)
                            ), new JsonObject(), context, rows.get(elementIndex), null, depth + 1);
                            if (child != null) children.add(child);
                        }
                    }
                }
            }
        }

        /**
         * Expands one factory instance from control_name, or from control_ids chosen by its
         * control_id. The bindings may veto the qualified template. The instance's $ properties
         * become variables, all its properties are bound in every control of its subtree, and
         * controls registered inside stay local to the instance because the map is copied and
         * restored.
         */
        private void factoryInstance(
            final JsonObject owner, final JsonObject factory, final JsonArray children,
            final Map<String, JsonElement> values, final UiBindings.Scope scope, final int depth,
            final UiFactoryInstances.Instance instance
        ) {
            final var properties = instance.properties();
            final JsonElement controlIds = JsonUiProgram.resolveValue(factory.get("control_ids"), values, 0);
            final JsonElement template;
            if (factory.has("control_name")) {
                template = factory.get("control_name");
            } else if (controlIds.isJsonObject() && properties.has("control_id")) {
                template = controlIds.getAsJsonObject().get(properties.get("control_id").getAsString());
            } else {
                return;
            }
            if (template == null) return;
            final String[] reference = JsonUiProgram.substitute(
                UiExpression.text(JsonUiProgram.resolveValue(template, values, 0)), values
            ).split("@", 2);
            final String declared = reference[reference.length - 1];
            if (!bindings.createsFactoryControl(declared.contains(".") ? declared
                : UiExpression.text(values.get("$__namespace")) + "." + declared)) return;
            final var context = created(values, owner);
            properties.entrySet().stream()
                .filter(entry -> entry.getKey().startsWith("$")).forEach(
                    entry -> context.put(entry.getKey(), entry.getValue())
                );
            context.put("$__factory_instance", new JsonPrimitive(instance.id()));
            final var previousProperties = factoryProperties;
            final var previousControls = controls;
            factoryProperties = new HashMap<>();
            properties.entrySet().forEach(
                entry -> factoryProperties.put(entry.getKey(), entry.getValue())
            );
            controls = new HashMap<>(previousControls);
            try {
                final var child = expandChild(
                    UiExpression.text(JsonUiProgram.resolveValue(template, context, 0)),
                    new JsonObject(), context, scope, null, depth + 1
                );
                if (child != null) {
                    child.addProperty("factory_instance_id", instance.id());
                    if (!instance.name().isEmpty()) child.addProperty("name", instance.name());
                    children.add(child);
                }
            } finally {
                factoryProperties = previousProperties;
                controls = previousControls;
            }
        }

        private void collection(
            final String template, final JsonArray children, final Map<String, JsonElement> values,
            final UiBindings.Scope scope, final String collection, final int depth
        ) {
            collection(template, children, values, scope, collection, depth, null);
        }

        /**
         * Expands the item template once per collection row, limited by fixed grid dimensions,
         * collection_length and maximum_grid_items. When the bindings give a window, only the rows
         * in view are expanded, which requires a horizontally rescaling grid with fixed cell
         * geometry.
         */
        private void gridCollection(
            final String reference, final JsonObject node, final JsonArray children,
            final Map<String, JsonElement> values, final UiBindings.Scope scope, final int depth
        ) {
            final String namespace = UiExpression.text(values.get("$__namespace"));
            final String template = !reference.contains(".") && !namespace.isEmpty()
                ? namespace + "." + reference : reference;
            final String declaredCollection = JsonUiProgram.string(node, "collection_name");
            final String collection = declaredCollection.isEmpty() ? bindings.defaultCollection() : declaredCollection;
            final int[] declaredDimensions = node.has("grid_dimensions")
                && Set.of("", "none").contains(JsonUiProgram.string(node, "grid_rescaling_type"))
                ? integerPair(node.get("grid_dimensions"), "grid dimensions") : null;
            final boolean fixedDimensions = declaredDimensions != null
                && declaredDimensions[0] > 0 && declaredDimensions[1] > 0;
            // With fixed dimensions of [3, 2] the capacity is 6, so a 10-row collection gives 6
            // cells. Without fixed dimensions, a maximum_grid_items lowers the limit, and a
            // rescaling grid with neither gets a limit of 0.
            Integer limit = node.has("collection_length")
                && !node.get("collection_length").isJsonNull()
                ? collectionCount(node.get("collection_length")) : null;
            if (!fixedDimensions && node.has("maximum_grid_items")
                && !node.get("maximum_grid_items").isJsonNull()) {
                limit = Math.min(
                    limit == null ? collection(collection, scope).entries().size() : limit,
                    collectionCount(node.get("maximum_grid_items"))
                );
            } else if (!fixedDimensions && Set.of("horizontal", "vertical")
                .contains(JsonUiProgram.string(node, "grid_rescaling_type"))) {
                limit = 0;
            }
            if (fixedDimensions) {
                final int capacity = (int) Math.min(
                    (long) JsonUiProgram.MAX_NODES,
                    (long) declaredDimensions[0] * declaredDimensions[1]
                );
                limit = Math.min(
                    limit == null ? collection(collection, scope).entries().size() : limit,
                    capacity
                );
            }
            final String key = UiExpression.text(values.get("$__instance_path"));
            final var window = bindings.window(key, collection, controllerScope(scope));
            final var rows = collectionScopes(collection, scope, limit);
            final var retainedBindings = bindings.retainedBindings();
            // Tells the retained bindings the current row count for this grid, per factory
            // instance when inside one.
            if (retainedBindings != null) {
                final JsonElement instance = values.get("$__factory_instance");
                retainedBindings.resizeCollection(
                    key, collection, scope, instance == null ? "" : "|" + UiExpression.text(instance),
                    rows.size()
                );
            }
            if (window == null) {
                collection(template, children, values, rows, depth);
                return;
            }
            if (rows.isEmpty()) return;
            // Windowing needs horizontal rescaling, no declared dimensions, no vertical fill and
            // no other children.
            if (!"horizontal".equals(JsonUiProgram.string(node, "grid_rescaling_type"))
                || node.has("grid_dimensions")
                || "vertical".equals(JsonUiProgram.string(node, "grid_fill_direction"))
                || !children.isEmpty()) {
                throw new IllegalArgumentException("Unsupported windowed UI grid geometry");
            }
            final var rowBindings = new HashSet<String>();
            for (final var entry : collection(collection, scope).entries()) {
                rowBindings.addAll(entry.keySet());
            }
            rowBindings.add("#collection_index");
            final JsonObject cell = JsonUiProgram.this.template(template, requiredDefinitions);
            if (cell == null) throw new MissingControlException(template);
            final var dimensions = new HashMap<>(values);
            JsonUiProgram.declarations(cell, dimensions);
            // Cell size, minimum, maximum and offset must not read any row binding, directly or
            // through variables.
            for (final String property : List.of("size", "min_size", "max_size", "offset")) {
                if (rowDependent(cell.get(property), cell, values, rowBindings, new HashSet<>())) {
                    throw new IllegalArgumentException("Windowed UI grid has row-dependent cell geometry");
                }
            }
            final JsonElement size = JsonUiProgram.resolveValue(cell.get("size"), dimensions, 0);
            if (!fixedPair(size, true) || cell.has("min_size") || cell.has("max_size")
                || cell.has("offset") && !zeroPair(JsonUiProgram.resolveValue(
                cell.get("offset"), dimensions, 0
            ))) {
                throw new IllegalArgumentException("Windowed UI grid requires fixed cell dimensions");
            }
            // With 100 rows and a window starting at 150 for 20 rows, the start clamps to 99 and
            // one row is emitted.
            final int start = Math.min(window.start(), Math.max(0, rows.size() - 1));
            final int end = Math.min(rows.size(), start + window.count());
            node.addProperty("collection_window_key", key);
            node.addProperty("collection_size", rows.size());
            node.addProperty("collection_start", start);
            node.addProperty("collection_count", end - start);
            if (window.retainedCount() > 0) {
                final int retained = Math.min(window.retainedStart(), rows.size() - 1);
                node.addProperty("collection_retained_start", retained);
                node.addProperty("collection_retained_count", Math.min(window.retainedCount(), rows.size() - retained));
            }
            node.add("collection_cell_size", size);
            for (final int index : window.indices(rows.size())) {
                final var rowScope = rows.get(index);
                final var context = new UiBindingValues(values);
                context.put("#collection_index", new JsonPrimitive(rowScope.index()));
                final var child = expandChild(
                    template, new JsonObject(), context, rowScope, null, depth + 1
                );
                // Each expanded cell must keep the probed size and must not move itself to another
                // collection index.
                if (child == null || !child.get("size").equals(size)) {
                    throw new IllegalArgumentException("Windowed UI grid cell geometry changed");
                }
                if (child.has("collection_index")
                    && child.get("collection_index").getAsInt() != rowScope.index()) {
                    throw new IllegalArgumentException("Windowed UI grid redirects its cell collection index");
                }
                child.addProperty("collection_index", rowScope.index());
                children.add(child);
            }
        }

        /**
         * Needs two finite numbers no larger than 16384. In positive mode each must stay above
         * zero even as a float, so tiny doubles that round to 0 fail.
         */
        private static boolean fixedPair(final JsonElement value, final boolean positive) {
            if (value == null || !value.isJsonArray() || value.getAsJsonArray().size() != 2) {
                return false;
            }
            for (final JsonElement axis : value.getAsJsonArray()) {
                if (!axis.isJsonPrimitive() || !axis.getAsJsonPrimitive().isNumber()) return false;
                final double number = axis.getAsDouble();
                if (!Double.isFinite(number)
                    || (positive ? (float) number <= 0.0F : number < 0) || number > 16_384) return false;
            }
            return true;
        }

        private static boolean zeroPair(final JsonElement value) {
            return fixedPair(value, false)
                && value.getAsJsonArray().asList().stream().allMatch(axis -> axis.getAsDouble() == 0);
        }

        /**
         * Scans the $ and # tokens of value. A row binding means true. $ variables are followed
         * through the control's declarations, |default forms, inherited values and variable sets
         * with their requires, and visited stops loops.
         */
        private boolean rowDependent(
            final JsonElement value, final JsonObject control, final Map<String, JsonElement> inherited,
            final Set<String> rowBindings, final Set<String> visited
        ) {
            if (value == null || value.isJsonNull()) return false;
            if (value.isJsonArray()) {
                for (final JsonElement child : value.getAsJsonArray()) {
                    if (rowDependent(child, control, inherited, rowBindings, visited)) return true;
                }
                return false;
            }
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) return false;
            final String expression = value.getAsString();
            final var names = JsonUiProgram.BINDING_REFERENCE.matcher(expression);
            while (names.find()) {
                final String name = names.group();
                if (rowBindings.contains(name)) return true;
                if (!name.startsWith("$") || !visited.add(name)) continue;
                final JsonElement declaration = control.has(name) ? control.get(name)
                    : control.has(name + "|default") ? control.get(name + "|default")
                    : inherited.get(name);
                if (rowDependent(declaration, control, inherited, rowBindings, visited)) {
                    return true;
                }
                if (control.has("variables")) {
                    final JsonElement variants = control.get("variables");
                    final List<JsonElement> sets = variants.isJsonArray()
                        ? variants.getAsJsonArray().asList() : List.of(variants);
                    for (final JsonElement variant : sets) {
                        if (!variant.isJsonObject()) continue;
                        final JsonObject variables = variant.getAsJsonObject();
                        if ((variables.has(name) || variables.has(name + "|default"))
                            && (rowDependent(
                            variables.has(name) ? variables.get(name) : variables.get(name + "|default"),
                            control, inherited, rowBindings, visited
                        ) || rowDependent(
                            variables.get("requires"), control, inherited, rowBindings, visited
                        ))) return true;
                    }
                }
            }
            return false;
        }

        /**
         * An array counts its elements. A plain integer literal counts as its value, with
         * negatives giving 0, while 3.0, 1e2 and non-numbers give 0. A value too large for an int
         * throws.
         */
        private static int collectionCount(final JsonElement value) {
            if (value.isJsonArray()) return value.getAsJsonArray().size();
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()
                || !value.getAsString().matches("-?(0|[1-9][0-9]*)")) return 0;
            try {
                return Math.max(0, value.getAsBigDecimal().intValueExact());
            } catch (final ArithmeticException overflow) {
                throw new IllegalArgumentException("UI collection count exceeds its range", overflow);
            }
        }

        private void collection(
            final String template, final JsonArray children, final Map<String, JsonElement> values,
            final UiBindings.Scope scope, final String collection, final int depth,
            final Integer count
        ) {
            collection(
                template, children, values, collectionScopes(collection, scope, count), depth
            );
        }

        /**
         * Each row expands with its index as #collection_index. An empty template throws.
         */
        private void collection(
            final String template, final JsonArray children, final Map<String, JsonElement> values,
            final List<UiBindings.Scope> rows, final int depth
        ) {
            if (template.isEmpty()) throw new IllegalArgumentException("Empty UI collection template");
            for (final var rowScope : rows) {
                final var context = new UiBindingValues(values);
                context.put("#collection_index", new JsonPrimitive(rowScope.index()));
                final var child = expandChild(
                    template, new JsonObject(), context, rowScope, null, depth + 1
                );
                if (child != null) children.add(child);
            }
        }

        /**
         * When a count is given for a collection the bindings do not own, rows holding only
         * #collection_index are synthesized. Otherwise the controller's collection is used. The
         * row count is the given count or the entry count, each capped at MAX_NODES. An owned
         * collection shorter than the count still gets scopes for the extra indices.
         */
        private List<UiBindings.Scope> collectionScopes(
            final String collection, final UiBindings.Scope scope, final Integer count
        ) {
            final String name = collection.isEmpty()
                ? bindings.defaultCollection() : collection;
            final boolean generated = count != null && !bindings.ownsCollection(name);
            if (generated && count > JsonUiProgram.MAX_NODES) {
                throw new IllegalArgumentException("UI collection exceeds limits");
            }
            final var entries = generated ? new UiBindings.Collection(
                IntStream.range(0, count)
                    .mapToObj(index -> Map.<String, JsonElement>of(
                        "#collection_index", new JsonPrimitive(index)
                    )).toList(), Map.of()
            ) : collection(name, scope);
            if (entries.entries().size() > JsonUiProgram.MAX_NODES) {
                throw new IllegalArgumentException("UI collection exceeds limits");
            }
            final int size = count == null ? entries.entries().size() : count;
            if (size > JsonUiProgram.MAX_NODES) {
                throw new IllegalArgumentException("UI collection exceeds limits");
            }
            final var rows = new ArrayList<UiBindings.Scope>(size);
            for (int index = 0; index < size; index++) {
                final var rowScope = new UiBindings.Scope(name, index, scope);
                if (generated) generatedCollections.put(rowScope, entries);
                rows.add(rowScope);
            }
            return rows;
        }

        /**
         * The nearest sibling registration wins, then the control itself, then a child of the
         * control being bound, then any registered control. The current values are the last
         * fallback.
         */
        private Map<String, JsonElement> siblingSource(
            final String sourceControl, final String name, final Map<String, JsonElement> values
        ) {
            final Map<String, Map<String, JsonElement>> siblings = siblingScopes.peek();
            if (siblings != null && siblings.containsKey(sourceControl)) {
                return siblings.get(sourceControl);
            }
            if (sourceControl.equals(name)) {
                return values;
            }
            final Map<String, JsonElement> child = childSource(sourceControl, values);
            return child != null ? child : controls.getOrDefault(sourceControl, values);
        }

        /**
         * Finds the child of the control being bound whose name is sourceControl and builds its
         * values from its template, declarations and non-view bindings, with no property bag. It
         * gives null when there is no such child or its template is missing.
         */
        private Map<String, JsonElement> childSource(
            final String sourceControl, final Map<String, JsonElement> values
        ) {
            final BindingControl owner = bindingControls.peek();
            if (owner == null) return null;
            final JsonElement declared = JsonUiProgram.resolveValue(
                owner.control().get("controls"), values, 0
            );
            if (!declared.isJsonArray()) return null;
            for (final JsonElement element : declared.getAsJsonArray()) {
                if (!element.isJsonObject()) continue;
                for (final var entry : element.getAsJsonObject().entrySet()) {
                    final String[] parts = JsonUiProgram.substitute(entry.getKey(), values).split("@", 2);
                    if (!parts[0].equals(sourceControl) || !entry.getValue().isJsonObject()) continue;
                    final JsonObject child;
                    if (parts.length == 2) {
                        final String base = parts[1].contains(".") ? parts[1]
                            : UiExpression.text(values.get("$__namespace")) + "." + parts[1];
                        final JsonObject template = template(base, requiredDefinitions);
                        if (template == null) return null;
                        child = template;
                        merge(child, entry.getValue().getAsJsonObject());
                    } else {
                        child = entry.getValue().getAsJsonObject();
                    }
                    final var childValues = new UiBindingValues(values);
                    JsonUiProgram.declarations(child, childValues);
                    final JsonElement bindings = JsonUiProgram.resolveValue(child.get("bindings"), childValues, 0);
                    if (bindings.isJsonArray()) for (final JsonElement binding : bindings.getAsJsonArray()) {
                        if (binding.isJsonObject() && !"view".equals(JsonUiProgram.bindingName(binding.getAsJsonObject(), "binding_type", childValues))) {
                            applyBinding(binding.getAsJsonObject(), sourceControl, childValues, owner.scope(), JsonNull.INSTANCE, new HashSet<>());
                        }
                    }
                    return childValues;
                }
            }
            return null;
        }

        private Set<String> bind(
            final JsonObject control, final String name, final Map<String, JsonElement> values,
            final UiBindings.Scope scope
        ) {
            // The stack lets childSource see which control is binding, and finally keeps it
            // balanced when binding throws.
            bindingControls.push(new BindingControl(control, scope));
            try {
                return bindControl(control, name, values, scope);
            } finally {
                bindingControls.pop();
            }
        }

        /**
         * Binds in this order: property_bag values, with "#" strings kept literal, then factory
         * instance properties, then collection_details bindings, then ordinary bindings. With
         * retained state, visibility_changed bindings keep their previous values until #visible
         * flips during this call, once bindings keep their first result, and the pass repeats
         * while #visible keeps changing.
         */
        private Set<String> bindControl(
            final JsonObject control, final String name, final Map<String, JsonElement> values,
            final UiBindings.Scope scope
        ) {
            final var bound = new HashSet<String>();
            final JsonElement propertyBag = JsonUiProgram.resolveValue(control.get("property_bag"), values, 0, true);
            if (propertyBag.isJsonObject()) {
                for (final var entry : propertyBag.getAsJsonObject().entrySet()) {
                    values.put(entry.getKey(), JsonUiProgram.resolveValue(entry.getValue(), values, 0, true));
                    // #maximum_grid_items is applied but not reported as bound.
                    if (!entry.getKey().equals("#maximum_grid_items")) {
                        bound.add(entry.getKey());
                    }
                }
            }
            values.putAll(factoryProperties);
            bound.addAll(factoryProperties.keySet());
            // A bindings array is used as declared. Anything else is resolved first, since it may
            // be a variable holding the array.
            final JsonElement bindings = control.has("bindings") && control.get("bindings").isJsonArray()
                ? control.get("bindings") : JsonUiProgram.resolveValue(control.get("bindings"), values, 0);
            if (!bindings.isJsonArray()) {
                return bound;
            }
            for (final JsonElement element : bindings.getAsJsonArray()) {
                final JsonObject binding = element.getAsJsonObject();
                if (!"collection_details".equals(JsonUiProgram.bindingName(binding, "binding_type", values))) {
                    continue;
                }
                if (UiExpression.truth(JsonUiProgram.resolveValue(binding.get("ignored"), values, 0))) {
                    continue;
                }
                final String collection = JsonUiProgram.bindingName(binding, "binding_collection_name", values);
                final String declaredPrefix = JsonUiProgram.bindingName(binding, "binding_collection_prefix", values);
                final String prefix = declaredPrefix.isEmpty() ? "" : declaredPrefix + "_";
                if (collection.isEmpty()) {
                    // With no collection name, every scope level becomes prefix plus collection
                    // mapped to its index, for example {"rows": 2, "items": 1}. An empty chain
                    // gives null.
                    final JsonObject collections = new JsonObject();
                    for (UiBindings.Scope candidate = scope; candidate != null; candidate = candidate.parent()) {
                        if (!candidate.collection().isEmpty()) {
                            collections.addProperty(
                                prefix + candidate.collection(), candidate.index()
                            );
                        }
                    }
                    final String property = "#" + prefix + "collections";
                    values.put(property, collections.isEmpty() ? JsonNull.INSTANCE : collections);
                    bound.add(property);
                } else {
                    // A named collection takes the index of its nearest scope level, or 0 when
                    // none matches.
                    int index = 0;
                    for (UiBindings.Scope candidate = scope; candidate != null; candidate = candidate.parent()) {
                        if (collection.equals(candidate.collection())) {
                            index = candidate.index();
                            break;
                        }
                    }
                    values.put("#" + prefix + "collection_name", new JsonPrimitive(collection));
                    values.put("#" + prefix + "collection_index", new JsonPrimitive(index));
                    bound.add("#" + prefix + "collection_name");
                    bound.add("#" + prefix + "collection_index");
                }
            }
            final UiRetainedBindings retained = this.bindings.retainedBindings();
            final List<JsonObject> ordered = new ArrayList<>();
            final Set<JsonObject> conditioned = Collections.newSetFromMap(new IdentityHashMap<>());
            final Set<JsonObject> once = Collections.newSetFromMap(new IdentityHashMap<>());
            for (final JsonElement element : bindings.getAsJsonArray()) {
                final JsonObject binding = element.getAsJsonObject();
                ordered.add(binding);
                // Conditions are read only when the bindings keep retained state, so without it
                // every binding applies on every call.
                final String condition = retained == null ? ""
                    : JsonUiProgram.bindingName(binding, "binding_condition", values);
                if ("visibility_changed".equals(condition)) {
                    conditioned.add(binding);
                } else if ("once".equals(condition)) {
                    once.add(binding);
                }
            }
            if (conditioned.isEmpty() && once.isEmpty()) {
                for (final JsonObject binding : ordered) {
                    applyBinding(binding, name, values, scope, propertyBag, bound);
                }
                return bound;
            }
            final JsonElement instance = values.get("$__factory_instance");
            // Retained state is keyed by instance path, scope and factory instance, so repeated
            // rows and instances keep separate state.
            final String key = UiExpression.text(values.get("$__instance_path")) + "|" + scope
                + (instance == null ? "" : "|" + UiExpression.text(instance));
            final UiRetainedBindings.Control previous = retained.get(key);
            final UiRetainedBindings.Control state = previous == null ? UiRetainedBindings.Control.created() : previous;
            final Map<String, JsonElement> kept = new HashMap<>(state.values());
            final Map<String, JsonElement> evaluated = new HashMap<>(state.once());
            for (final JsonObject binding : conditioned) {
                final String target = bindingTarget(binding, values);
                if (!kept.containsKey(target)) {
                    // A first-time visibility_changed target starts from its property_bag value
                    // when declared, else from "".
                    kept.put(target, propertyBag.isJsonObject()
                        && propertyBag.getAsJsonObject().has(target)
                        ? values.get(target) : new JsonPrimitive(""));
                }
            }
            values.putAll(kept);
            bound.addAll(kept.keySet());
            boolean visible = state.visible();
            for (int change = 0; change <= MAX_VISIBILITY_CHANGES; change++) {
                for (final var binding : ordered) {
                    if (once.contains(binding)) {
                        applyOnce(
                            binding, name, values, scope, propertyBag, bound, evaluated
                        );
                    } else if (!conditioned.contains(binding)) {
                        applyBinding(binding, name, values, scope, propertyBag, bound);
                    }
                }
                final boolean now = UiExpression.truth(values.get("#visible"));
                // The loop ends when visibility settles or after the last allowed change, and the
                // final visibility is stored for the next call.
                if (now == visible || change == MAX_VISIBILITY_CHANGES) {
                    visible = now;
                    break;
                }
                visible = now;
                // Visibility changed: re-evaluate the conditioned bindings and keep their values.
                for (final var binding : ordered) {
                    final String target = conditioned.contains(binding)
                        ? applyBinding(binding, name, values, scope, propertyBag, bound) : null;
                    if (target != null) kept.put(target, values.get(target));
                }
            }
            retained.put(key, new UiRetainedBindings.Control(visible, kept, evaluated));
            return bound;
        }

        private record BindingControl(JsonObject control, UiBindings.Scope scope) {
        }

        /**
         * Reuses a target already evaluated by this once binding. Otherwise it evaluates and
         * remembers the result, up to 256 targets per control.
         */
        private void applyOnce(
            final JsonObject binding, final String name, final Map<String, JsonElement> values,
            final UiBindings.Scope scope, final JsonElement propertyBag, final Set<String> bound,
            final Map<String, JsonElement> evaluated
        ) {
            final String target = bindingTarget(binding, values);
            if (evaluated.containsKey(target)) {
                values.put(target, evaluated.get(target));
                bound.add(target);
                return;
            }
            final String updated = applyBinding(binding, name, values, scope, propertyBag, bound);
            if (updated != null && evaluated.size() < 256) evaluated.put(updated, values.get(updated));
        }

        /**
         * Evaluates one binding and writes a #-prefixed target into values. It returns that
         * target, or null when the binding is none, ignored, has no source or produced nothing.
         * The source scope is the control itself, a sibling or a registered control. Engine values
         * answer non-view bindings that have no source control.
         */
        private String applyBinding(
            final JsonObject binding, final String name, final Map<String, JsonElement> values,
            final UiBindings.Scope scope, final JsonElement propertyBag, final Set<String> bound
        ) {
            final String bindingType = JsonUiProgram.bindingName(binding, "binding_type", values);
            if (bindingType.equals("none")) {
                return null;
            }
            if (UiExpression.truth(JsonUiProgram.resolveValue(binding.get("ignored"), values, 0))) {
                return null;
            }
            final var sourceControl = JsonUiProgram.bindingName(binding, "source_control_name", values);
            Map<String, JsonElement> source = sourceControl.isEmpty() ? values
                : UiExpression.truth(JsonUiProgram.resolveValue(binding.get("resolve_sibling_scope"), values, 0))
                ? siblingSource(sourceControl, name, values)
                : controls.getOrDefault(sourceControl, values);
            final var componentState = bindings.controlBindings(sourceControl);
            if (!sourceControl.isEmpty() && !componentState.isEmpty()) {
                // Overlay the component state on a copy of the source scope.
                final var overlay = new HashMap<>(source);
                overlay.putAll(componentState);
                source = overlay;
            }
            final var expression = JsonUiProgram.bindingSource(binding, values);
            if (expression.isEmpty()) {
                return null;
            }
            final String collection = JsonUiProgram.bindingName(binding, "binding_collection_name", values);
            final Map<String, JsonElement> engine = engine(
                scope, collection, "collection_details".equals(bindingType)
            );
            final String target = binding.has("target_property_name")
                ? JsonUiProgram.bindingName(binding, "target_property_name", values)
                : binding.has("binding_name_override") ? JsonUiProgram.bindingName(binding, "binding_name_override", values)
                : expression;
            // A # source that no scope provides leaves the property_bag's value of the target in
            // place.
            if (!"view".equals(bindingType) && sourceControl.isEmpty() && expression.startsWith("#")
                && !engine.containsKey(expression) && !source.containsKey(expression)
                && propertyBag.isJsonObject() && propertyBag.getAsJsonObject().has(target)) {
                return null;
            }
            final JsonElement value;
            if (!"view".equals(bindingType) && sourceControl.isEmpty() && engine.containsKey(expression)) {
                value = engine.get(expression);
            } else try {
                value = JsonUiProgram.resolveValue(new JsonPrimitive(expression), source, 0);
            } catch (final IllegalArgumentException unsupported) {
                // Failures while resolving view bindings are swallowed, and other binding types
                // rethrow.
                if ("view".equals(bindingType)) return null;
                throw unsupported;
            }
            if (target.startsWith("#") && value != null) {
                values.put(target, value);
                bound.add(target);
                return target;
            }
            return null;
        }

        /**
         * Uses the same target rule as applyBinding: target_property_name, then
         * binding_name_override, then the source expression.
         */
        private static String bindingTarget(
            final JsonObject binding, final Map<String, JsonElement> values
        ) {
            final var expression = JsonUiProgram.bindingSource(binding, values);
            return binding.has("target_property_name")
                ? JsonUiProgram.bindingName(binding, "target_property_name", values)
                : binding.has("binding_name_override") ? JsonUiProgram.bindingName(binding, "binding_name_override", values)
                : expression;
        }

    }

    /**
     * The message is the missing control or template name, which callers record in
     * missingTemplates.
     */
    private static final class MissingControlException extends IllegalArgumentException {
        private MissingControlException(final String control) {
            super(control);
        }
    }

    /**
     * Resolves parent inheritance over a snapshot of definitions. A parent defined earlier is
     * resolved and cached first and ends the walk. A parent defined later gives only its raw
     * fields and the walk continues to its own parent. Only top-level fields the child lacks are
     * copied, and null fields are not inherited. Results are cached and shared, so callers
     * deep-copy them.
     */
    private static final class InheritedDefinitions {

        private final Map<String, Definition> definitions;
        private final Map<String, Integer> order = new HashMap<>();
        private final Map<String, JsonObject> resolved = new ConcurrentHashMap<>();

        private InheritedDefinitions(final Map<String, Definition> definitions) {
            this.definitions = new LinkedHashMap<>(definitions);
            for (final String name : this.definitions.keySet()) {
                order.put(name, order.size());
            }
        }

        private JsonObject get(final String name) {
            final Integer index = order.get(name);
            if (index == null) {
                return null;
            }
            final JsonObject cached = resolved.get(name);
            if (cached != null) return cached;

            final Definition definition = definitions.get(name);
            final JsonObject value = definition.value.deepCopy();
            final Set<String> visited = new HashSet<>();
            visited.add(name);
            String parent = definition.parent;
            while (definitions.containsKey(parent) && visited.add(parent)) {
                final Definition ancestor = definitions.get(parent);
                // For example with a.base defined before a.button, a.button takes the completed
                // a.base and stops. A parent defined after its child adds only its own raw fields.
                final boolean completed = order.get(parent) < index;
                final JsonObject inherited = completed ? get(parent) : ancestor.value;
                // Copy inherited non-null fields that the definition does not set itself.
                for (final var member : inherited.entrySet()) {
                    if (!member.getValue().isJsonNull() && !value.has(member.getKey())) {
                        value.add(member.getKey(), member.getValue().deepCopy());
                    }
                }
                if (completed) break;
                parent = ancestor.parent;
            }
            // When two threads resolve the same name, the first stored result wins and both return
            // it.
            final JsonObject existing = resolved.putIfAbsent(name, value);
            return existing == null ? value : existing;
        }
    }

    /**
     * Loaded on first use: the built-in archive, the paths its _ui_defs.json declares and a digest
     * identifying the archive's content.
     */
    private static final class Builtins {

        private static final Map<String, byte[]> FILES = Collections.unmodifiableMap(
            JsonUiProgram.readBuiltinFiles()
        );
        private static final List<String> PATHS = declaredPaths();
        private static final String IDENTITY = identity();

        private static List<String> declaredPaths() {
            final var paths = new LinkedHashSet<String>();
            JsonUiProgram.addDeclaredPaths(paths, FILES.get("ui/_ui_defs.json"));
            return List.copyOf(paths);
        }

        /**
         * Hashes each entry in path order as path bytes, a zero byte, the content length as four
         * big-endian bytes and then the content. The separator and length keep entry boundaries
         * unambiguous.
         */
        private static String identity() {
            try {
                final MessageDigest digest = MessageDigest.getInstance("SHA-256");
                FILES.entrySet().stream().sorted(
                    Map.Entry.comparingByKey()
                ).forEach(entry -> {
                    digest.update(entry.getKey().getBytes(StandardCharsets.UTF_8));
                    digest.update((byte) 0);
                    digest.update(
                        ByteBuffer.allocate(Integer.BYTES).putInt(entry.getValue().length).array()
                    );
                    digest.update(entry.getValue());
                });
                return HexFormat.of().formatHex(digest.digest());
            } catch (final NoSuchAlgorithmException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
    }

    /**
     * Cache key for one engine lookup in a scope: the collection name and whether details were
     * requested.
     */
    private record EngineKey(String collection, boolean details) {
    }

    private record CollectionKey(String name, UiBindings.Scope parent) {
    }

    /**
     * One layer waiting to be applied, with its background preparation result.
     */
    private record PendingLayer(
        Map<String, byte[]> files, Map<String, byte[]> textures, Map<String, byte[]> fonts,
        boolean server,
        CompletableFuture<UiPreparedLayer.Prepared> prepared
    ) {
    }

    /**
     * A merged definition and its qualified parent name, with "" meaning no parent.
     */
    private record Definition(JsonObject value, String parent) {
    }

    /**
     * The collection a manual grid's cells index into and its column count.
     */
    private record ManualGrid(String collection, int columns) {
    }

    /**
     * Cache key for HUD factory hosts. Record equality compares the factory name and the globals
     * map by content.
     */
    private record HudFactoryKey(String factory, Map<String, JsonElement> globals) {
    }

    /**
     * The pruned HUD screen branches leading to a factory, with the variables and definitions they
     * need. Null controls mean no branch was found.
     */
    private record HudFactoryHost(
        JsonArray controls, Map<String, JsonElement> values, Set<String> required
    ) {
    }
}
