/*
 * Builds a JSON scene for a Java container menu by resolving the host screen named by the menu's
 * Kind through a JsonUiProgram, with a per-call Controller supplying bindings and collections.
 * Inputs are checked as they are built: MenuView checks its slot ids and data against its Kind,
 * Slot and SelectedItem deep-copy their presentations, and the Controller turns slot ranges into
 * named collections and derived flags for each workstation kind. While the program resolves,
 * Controller.decorate annotates nodes with slot references, count sources and inventory actions.
 * actionScope then walks a finished scene to find which container slots carry count-one actions.
 * The public resolve methods turn IllegalArgumentException and IllegalStateException into a null
 * result.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

/**
 * Every field is final, and each resolve call builds a fresh Controller, so one instance can
 * resolve many menus; only the UiRetainedBindings object is shared between those calls.
 */
public final class ContainerUi {

    /**
     * Measured on the UTF-8 bytes of the whole serialized scene; a larger scene raises
     * IllegalArgumentException, which the public resolve methods turn into null.
     */
    static final int MAX_SCENE_BYTES = 16 * 1024 * 1024;
    /**
     * A name's position in this list is the button index used by beaconState and beaconHover: 0
     * confirm, 1 cancel, 2 to 7 the six effects (index minus one is the effect id), and 8 the
     * extra button that follows the primary effect.
     */
    public static final List<String> BEACON_BUTTONS = List.of("confirm", "cancel", "speed", "haste", "resist", "jump", "strength", "regen", "extra");

    private final JsonUiProgram program;
    private final Title title;
    /**
     * When true, decorate marks item grids that have no grid_item_template as inventory_manual and
     * keeps button.container_auto_place_one mappings as inventory actions.
     */
    private final boolean nativeActions;
    /**
     * Null when built through the public constructor; forContext creates one, which every
     * Controller of this instance receives through retain and reports from retainedBindings().
     */
    private final UiRetainedBindings retained;

    /**
     * Uses no title override, so the menu's own title is used with localize false; native actions
     * are off and there are no retained bindings.
     */
    public ContainerUi(final JsonUiProgram program) {
        this(program, null, false, null);
    }

    private ContainerUi(final JsonUiProgram program, final Title title, final boolean nativeActions, final UiRetainedBindings retained) {
        this.program = program;
        this.title = title;
        this.nativeActions = nativeActions;
        this.retained = retained;
    }

    public static ContainerUi forContext(final JsonUiProgram program, final Title title, final boolean nativeActions) {
        return new ContainerUi(program, title, nativeActions, new UiRetainedBindings());
    }

    /**
     * False for a null kind; otherwise whether the program defines the kind's host screen name.
     */
    public boolean presents(final Kind kind) {
        return kind != null && this.program.defines(kind.host);
    }

    public JsonObject resolve(final MenuView menu) {
        return this.resolve(menu, BundleTooltipUi.View.inactive());
    }

    /**
     * Returns null when the program yields no root, and also when any step raises
     * IllegalArgumentException or IllegalStateException: a bad toggle value, an unsupported
     * collection, the size limit and similar. Other exception types still propagate.
     */
    public JsonObject resolve(final MenuView menu, final BundleTooltipUi.View tooltip) {
        try {
            return this.resolveScene(menu, tooltip);
        } catch (IllegalArgumentException | IllegalStateException unsupported) {
            return null;
        }
    }

    public JsonObject resolve(final MenuView menu, final Map<String, Boolean> toggles) {
        try {
            return this.resolveScene(menu, toggles);
        } catch (IllegalArgumentException | IllegalStateException unsupported) {
            return null;
        }
    }

    public JsonObject resolve(final MenuView menu, final BundleTooltipUi.View tooltip, final Map<String, Boolean> toggles) {
        try {
            return this.resolveScene(menu, tooltip, toggles);
        } catch (IllegalArgumentException | IllegalStateException unsupported) {
            return null;
        }
    }

    /**
     * Unlike the public resolve methods, this path lets validation failures propagate instead of
     * returning null.
     */
    JsonObject resolveScene(final MenuView menu) {
        return this.resolveScene(menu, BundleTooltipUi.View.inactive());
    }

    private JsonObject resolveScene(final MenuView menu, final Map<String, Boolean> toggles) {
        return this.resolveScene(menu, BundleTooltipUi.View.inactive(), toggles);
    }

    private JsonObject resolveScene(final MenuView menu, final BundleTooltipUi.View tooltip) {
        return this.resolveScene(menu, tooltip, Map.of());
    }

    private JsonObject resolveScene(final MenuView menu, final BundleTooltipUi.View tooltip, final Map<String, Boolean> toggles) {
        // Without a Title override, the raw menu title is used and marked as not to be localized.
        final Controller controller = new Controller(menu, this.title == null ? new Title(menu.title, false) : this.title, this.nativeActions);
        // Map.copyOf gives the controller an immutable snapshot and throws NullPointerException
        // for a null key or value; that exception is not caught by the public resolve methods.
        controller.toggles = Map.copyOf(toggles);
        // Retained bindings and the bundle tooltip are attached before the program runs, because
        // resolve reads everything through this controller.
        controller.retain(this.retained);
        controller.bundle(tooltip, this.program.translate("item.bundle.empty.description"));
        // Anvil and beacon bindings need translations, so they are added here rather than in the
        // Controller constructor, which has no access to the program.
        if (menu.kind == Kind.ANVIL) controller.globals.putAll(controller.anvilBindings(menu.data, this.program::translate));
        if (menu.kind == Kind.BEACON) controller.beaconButtons(menu.data, this.program::translate);
        final String host = menu.kind.host;
        final var resolved = this.program.resolve(host, controller);
        // A missing root is reported as a null scene rather than as an exception.
        if (resolved.root() == null) return null;
        final JsonObject scene = new JsonObject();
        scene.addProperty("format", 1);
        scene.addProperty("menu_id", menu.menuId);
        scene.add("root", resolved.root());
        // Template names the program could not find are kept in the scene; actionScope refuses any
        // scene in which this list is non-empty.
        final JsonArray missing = new JsonArray();
        resolved.missingTemplates().forEach(missing::add);
        scene.add("missing_templates", missing);
        // The check serializes the whole scene once more, so its cost grows with the size of the
        // scene.
        if (scene.toString().getBytes(StandardCharsets.UTF_8).length > MAX_SCENE_BYTES) {
            throw new IllegalArgumentException("Container UI exceeds the payload limit");
        }
        return scene;
    }

    /**
     * Expects a scene from resolveScene with every template present. The walk starts with visible
     * and enabled set and manual unset. The scope counts as a subset only if some visible node was
     * manual and at least one count-one slot was found. Example: a manual grid whose visible cells
     * for slots 0 and 3 each carry a pressed auto_place_one action gives slots {0, 3} and subset
     * true.
     */
    public static ActionScope actionScope(final JsonObject scene, final int containerSize) {
        if (scene == null || !scene.getAsJsonArray("missing_templates").isEmpty()) {
            throw new IllegalArgumentException("Incomplete native inventory program");
        }
        final Set<Integer> slots = new HashSet<>();
        final Set<Integer> referenced = new HashSet<>();
        // A one-element array serves as a mutable flag shared by every level of the recursion.
        final boolean[] manual = new boolean[1];
        collectActions(scene.getAsJsonObject("root"), true, true, false, containerSize, slots, referenced, manual);
        return new ActionScope(manual[0] && !slots.isEmpty(), Set.copyOf(slots), Set.copyOf(referenced));
    }

    /**
     * Visibility and enablement are inherited with AND, so a hidden or disabled ancestor switches
     * off its whole subtree; the manual flag is inherited with OR, so it spreads down from the
     * first manual node. Each checked slot must lie in [0, containerSize).
     */
    private static void collectActions(final JsonObject node, final boolean parentVisible, final boolean parentEnabled,
            final boolean parentManual, final int containerSize, final Set<Integer> slots, final Set<Integer> referenced, final boolean[] manualSeen) {
        final boolean visible = parentVisible && stateFlag(node, "visible", true);
        final boolean enabled = parentEnabled && stateFlag(node, "enabled", true);
        final boolean manual = parentManual || stateFlag(node, "inventory_manual", false);
        // Referenced slots are recorded before the visibility check, so a hidden manual container
        // cell still counts as referenced even though its actions are skipped.
        if (manual && "container_items".equals(JsonUiProgram.string(node, "collection")) && node.has("inventory_slot")) {
            // intValueExact throws ArithmeticException for a fractional value or one outside the
            // int range.
            final int slot = node.get("inventory_slot").getAsBigDecimal().intValueExact();
            if (slot < 0 || slot >= containerSize) throw new IllegalArgumentException("Invalid native manual item slot");
            referenced.add(slot);
        }
        if (!visible) return;
        // Only visible nodes can set the manual flag that actionScope reads.
        manualSeen[0] |= manual;
        // Actions on disabled nodes are skipped, but their children are still visited with enabled
        // false.
        if (node.has("inventory_actions") && enabled) {
            for (final JsonElement value : node.getAsJsonArray("inventory_actions")) {
                final JsonObject action = value.getAsJsonObject();
                final String target = action.get("to_button_id").getAsString();
                // Targets other than auto_place_one are ignored, except that inside a manual
                // subtree only slot_hovered is allowed; any other target there fails the whole
                // scope.
                if (!"button.container_auto_place_one".equals(target)) {
                    if (manual && !"button.container_slot_hovered".equals(target)) {
                        throw new IllegalArgumentException("Unsupported native manual inventory action");
                    }
                    continue;
                }
                // A count-one action is accepted only on a manual container_items cell that has a
                // slot and a pressed mapping; in any other place it fails the scope.
                if (!manual || !"container_items".equals(JsonUiProgram.string(node, "collection")) || !node.has("inventory_slot") ||
                        !"pressed".equals(JsonUiProgram.string(action, "mapping_type"))) {
                    throw new IllegalArgumentException("Unbound native count-one action scope");
                }
                final int slot = node.get("inventory_slot").getAsBigDecimal().intValueExact();
                if (slot < 0 || slot >= containerSize) throw new IllegalArgumentException("Invalid native action slot");
                slots.add(slot);
            }
        }
        if (node.has("children")) {
            for (final JsonElement child : node.getAsJsonArray("children")) {
                collectActions(child.getAsJsonObject(), visible, enabled, manual, containerSize, slots, referenced, manualSeen);
            }
        }
    }

    /**
     * An absent key yields the fallback; a present value that is not a JSON boolean, such as the
     * string "true", raises IllegalArgumentException.
     */
    private static boolean stateFlag(final JsonObject node, final String key, final boolean fallback) {
        if (!node.has(key)) return fallback;
        final JsonElement value = node.get(key);
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) {
            throw new IllegalArgumentException("Unknown native inventory state " + key);
        }
        return value.getAsBoolean();
    }

    /**
     * Deep-copies every value, so later changes to the caller's JsonElements do not reach the
     * record. The result is immutable and cannot hold null keys or values.
     */
    static Map<String, JsonElement> copy(final Map<String, JsonElement> values) {
        final Map<String, JsonElement> result = new HashMap<>();
        values.forEach((key, value) -> result.put(key, value.deepCopy()));
        return Map.copyOf(result);
    }

    /**
     * Delegates to HelpUi with this instance's program and the given topic.
     */
    public JsonObject help(final int topic) {
        return HelpUi.resolve(this.program, true, topic);
    }

    /**
     * Returns 0 active, 1 inactive, 2 hidden or 3 selected, which beaconButtons maps to its flags.
     * data is [level, primary, secondary, flag]. Confirm (index 0) is inactive without payment or
     * with flag 0; it is also inactive when no effect remains after dropping an out-of-level
     * primary and, below level 4, the secondary. Example: level 2, primary 5 (needs level 3),
     * secondary 0 gives 1. Cancel is always active.
     */
    public static int beaconState(final int index, final List<Integer> data, final boolean payment) {
        final int level = data.get(0);
        int primary = data.get(1);
        int secondary = data.get(2);
        if (index == 0) {
            if (!payment || data.get(3) == 0) return 1;
            if (level < beaconLevel(primary)) primary = 0;
            if (level != 4) secondary = 0;
            return primary == 0 && secondary == 0 ? 1 : 0;
        }
        if (index == 1) return 0;
        if (beaconSelected(index, level, primary, secondary)) return 3;
        // Indexes 7 and 8 depend on a primary being chosen: index 8 is hidden and index 7 inactive
        // while primary is 0. Otherwise both are active only at level 4.
        if (index == 7 || index == 8) return primary == 0 ? index == 8 ? 2 : 1 : level >= 4 ? 0 : 1;
        // Effect buttons 2 to 6 become active once the pyramid reaches the effect's level; index 4
        // (effect 3, level 2) is active from level 2 up.
        return level >= beaconLevel(index - 1) ? 0 : 1;
    }

    /**
     * Index 8 stands for the primary effect, so it is selected when the secondary equals the
     * primary at level 4. Index 7 (effect 6) is likewise selected through the secondary at level
     * 4, while indexes 2 to 6 are selected through the primary once its level is reached.
     */
    private static boolean beaconSelected(final int index, final int level, final int primary, final int secondary) {
        final int effect = index == 8 ? primary : index - 1;
        if (effect == 0) return false;
        return index > 6 ? secondary == effect && level == 4 : primary == effect && beaconLevel(effect) <= level;
    }

    /**
     * Pyramid level needed for an effect id: 1 and 2 need 1, 3 and 4 need 2, 5 needs 3, and
     * anything higher needs 4; 0 means no effect.
     */
    public static int beaconLevel(final int effect) {
        return effect == 0 ? 0 : effect <= 2 ? 1 : effect <= 4 ? 2 : effect == 5 ? 3 : 4;
    }

    /**
     * Each constant carries its wire id, its fixed container slot count and the host screen the
     * program resolves. LOGICAL_CHEST has no fixed size (-1), takes 1 to 1024 slots and reuses the
     * small chest host. Wire ids are unique, so fromWireId finds at most one match whatever the
     * declaration order.
     */
    public enum Kind {
        CHEST_3_ROWS(0, 27, "chest.small_chest_screen"), CHEST_6_ROWS(1, 54, "chest.large_chest_screen"), ENDER_CHEST(2, 27, "chest.ender_chest_screen"),
        SHULKER_BOX(3, 27, "chest.shulker_box_screen"), BARREL(4, 27, "chest.barrel_screen"), HOPPER(5, 5, "redstone.hopper_screen"),
        DISPENSER(6, 9, "redstone.dispenser_screen"), DROPPER(7, 9, "redstone.dropper_screen"), BREWING_STAND(8, 5, "brewing_stand.brewing_stand_screen"),
        GRINDSTONE(10, 3, "grindstone.grindstone_screen"), CARTOGRAPHY(11, 3, "cartography.cartography_screen"),
        SMITHING_TABLE(12, 4, "smithing_table.smithing_table_screen"), CRAFTER(13, 9, "redstone.crafter_screen"),
        STONECUTTER(14, 2, "stonecutter.stonecutter_screen"), LOOM(15, 4, "loom.loom_screen"), ENCHANTING(16, 2, "enchanting.enchanting_screen"),
        ANVIL(17, 3, "anvil.anvil_screen"), BEACON(18, 1, "beacon.beacon_screen"), LOGICAL_CHEST(9, -1, "chest.small_chest_screen");

        public static final int MIN_LOGICAL_SLOTS = 1;
        public static final int MAX_LOGICAL_SLOTS = 1024;
        public static final int ENCHANT_OPTIONS = 3;
        /**
         * Upper bound for the option count in data[1] of stonecutter and loom menus.
         */
        public static final int MAX_OPTIONS = 256;
        /**
         * Highest effect id accepted for a beacon's primary and secondary values.
         */
        public static final int BEACON_EFFECTS = 6;
        private final int wireId;
        private final int containerSlots;
        private final String host;

        Kind(final int wireId, final int containerSlots, final String host) {
            this.wireId = wireId;
            this.containerSlots = containerSlots;
            this.host = host;
        }

        public int wireId() {
            return this.wireId;
        }

        public int containerSlots() {
            return this.containerSlots;
        }

        public boolean logical() {
            return this == LOGICAL_CHEST;
        }

        /**
         * The crafter has one slot beyond its grid and the 36 player slots, its result at Java
         * slot 45.
         */
        public int extraSlots() {
            return this == CRAFTER ? 1 : 0;
        }

        public boolean selectsOption() {
            return this == STONECUTTER || this == LOOM;
        }

        /**
         * Number of menu slots after the 36 player slots: the option count from data[1] for
         * stonecutter and loom, three enchanting offers, one for the crafter, otherwise 0.
         * Example: a stonecutter with 5 options has 2 + 36 + 5 = 43 slots.
         */
        public int extraSlots(final List<Integer> data) {
            return this.selectsOption() ? data.get(1) : this == ENCHANTING ? ENCHANT_OPTIONS : this.extraSlots();
        }

        /**
         * A logical chest is rounded up to whole rows of 9 and capped at 54, so 10 slots give 18
         * and 100 give 54; other kinds return the validated size unchanged.
         */
        public int javaContainerSlots(final int slots) {
            this.validateContainerSlots(slots);
            return this.logical() ? Math.min(54, Math.ceilDiv(slots, 9) * 9) : slots;
        }

        public void validateContainerSlots(final int slots) {
            // Fixed kinds must match their own count exactly; logical chests accept any size from
            // 1 to 1024.
            if (this.logical() ? slots < MIN_LOGICAL_SLOTS || slots > MAX_LOGICAL_SLOTS : slots != this.containerSlots) {
                throw new IllegalArgumentException("Invalid native container size");
            }
        }

        public boolean legacy() {
            return this == CHEST_3_ROWS || this == CHEST_6_ROWS;
        }

        public boolean workstation() {
            return this == BREWING_STAND || this == GRINDSTONE || this == CARTOGRAPHY || this == SMITHING_TABLE || this == CRAFTER ||
                    this == STONECUTTER || this == LOOM || this == ENCHANTING || this == ANVIL || this == BEACON;
        }

        public int helpTopic() {
            // -1 for every kind without a help topic.
            return this == CARTOGRAPHY ? 15 : this == SMITHING_TABLE ? 33 : this == LOOM ? 32 : -1;
        }

        /**
         * Workstations need at least 4, the two legacy chests 1, and every other kind 3.
         */
        public int minimumFormat() {
            return this.workstation() ? 4 : this.legacy() ? 1 : 3;
        }

        /**
         * Defines the data list shape for each kind; validateData only compares sizes with it. For
         * stonecutter and loom, [-1, 0] means nothing selected among zero options.
         */
        public List<Integer> initialData() {
            return this == BREWING_STAND ? List.of(0, 0, 0) : this == CARTOGRAPHY || this == SMITHING_TABLE ? List.of(0) :
                    this == CRAFTER ? List.of(0, 0) : this.selectsOption() ? List.of(-1, 0) :
                            this == ENCHANTING ? List.of(0, 0, 0, 0, 0, 0) : this == ANVIL ? List.of(0, 0, 0) :
                                    this == BEACON ? List.of(0, 0, 0, 0) : List.of();
        }

        public void validateData(final List<Integer> data) {
            if (data == null || data.size() != this.initialData().size()) {
                throw new IllegalArgumentException("Invalid native container data shape");
            }
            // Option menus need a count from 0 to MAX_OPTIONS and a selection from -1 to count -
            // 1; with a count of 0 only -1 passes.
            if (this.selectsOption() && (data.get(1) < 0 || data.get(1) > MAX_OPTIONS || data.get(0) < -1 || data.get(0) >= data.get(1))) {
                throw new IllegalArgumentException("Invalid option selection");
            }
            // Beacon data must hold a level from 0 to 4, primary and secondary effect ids from 0
            // to BEACON_EFFECTS, and a last value of 0 or 1.
            if (this == BEACON && (data.get(0) < 0 || data.get(0) > 4 || data.get(1) < 0 || data.get(1) > BEACON_EFFECTS ||
                    data.get(2) < 0 || data.get(2) > BEACON_EFFECTS || data.get(3) < 0 || data.get(3) > 1)) {
                throw new IllegalArgumentException("Invalid beacon state");
            }
        }

        /**
         * Any unknown id raises IllegalArgumentException rather than returning null.
         */
        public static Kind fromWireId(final int wireId) {
            for (final Kind kind : values()) {
                if (kind.wireId == wireId) return kind;
            }
            throw new IllegalArgumentException("Unsupported native container family");
        }
    }

    /**
     * raw must be non-null and at most 8192 characters; localize becomes the $localize_title
     * global.
     */
    public record Title(String raw, boolean localize) {

        public Title {
            if (raw == null || raw.length() > 8192) throw new IllegalArgumentException("Invalid container title");
        }
    }

    /**
     * slots holds the container slots with count-one actions, referencedSlots every manual
     * container cell, and subset is true only when a manual area had at least one such slot.
     */
    public record ActionScope(boolean subset, Set<Integer> slots, Set<Integer> referencedSlots) {
    }

    public record Slot(int javaSlot, Map<String, JsonElement> presentation) {

        /**
         * Java slots must lie between 0 and Short.MAX_VALUE; the presentation is deep-copied into
         * an immutable map.
         */
        public Slot {
            if (javaSlot < 0 || javaSlot > Short.MAX_VALUE) throw new IllegalArgumentException("Invalid Java menu slot");
            presentation = ContainerUi.copy(presentation);
        }
    }

    public record SelectedItem(int sourceSlot, int count, Map<String, JsonElement> presentation) {

        /**
         * count must lie between 1 and 255; Controller.selectedItem also checks it against the
         * stack shown in the source slot.
         */
        public SelectedItem {
            if (sourceSlot < 0 || sourceSlot > Short.MAX_VALUE || count < 1 || count > 255) {
                throw new IllegalArgumentException("Invalid selected inventory item");
            }
            presentation = ContainerUi.copy(presentation);
        }
    }

    public record MenuView(int menuId, Kind kind, String title, List<Slot> slots, Map<String, JsonElement> cursor,
                           List<Integer> data, int containerSlots) {

        /**
         * Uses the kind's fixed size. For LOGICAL_CHEST that size is -1, which validation rejects,
         * so logical chests need the canonical constructor with an explicit size. A null kind maps
         * to 0 so the identity check below can report it.
         */
        public MenuView(final int menuId, final Kind kind, final String title, final List<Slot> slots,
                        final Map<String, JsonElement> cursor, final List<Integer> data) {
            this(menuId, kind, title, slots, cursor, data, kind == null ? 0 : kind.containerSlots);
        }

        public MenuView {
            // Identity is checked first because every later step dereferences kind.
            if (menuId < 0 || kind == null || title == null || title.length() > 8192) {
                throw new IllegalArgumentException("Invalid Java menu identity");
            }
            kind.validateContainerSlots(containerSlots);
            // Slots and data are copied before validation, so later changes to the caller's lists
            // cannot alter a checked view.
            slots = List.copyOf(slots);
            cursor = ContainerUi.copy(cursor);
            data = List.copyOf(data);
            kind.validateData(data);
            final Set<Integer> ids = new HashSet<>();
            for (final Slot slot : slots) {
                if (!ids.add(slot.javaSlot)) throw new IllegalArgumentException("Duplicate Java menu slot");
            }
            // A count equal to container + 36 + extra slots, together with the loop below that
            // requires every index, means the ids are exactly 0 to N - 1. Example: a hopper needs
            // ids 0 to 40 (5 + 36).
            if (ids.size() != containerSlots + 36 + kind.extraSlots(data)) {
                throw new IllegalArgumentException("Incomplete Java container menu");
            }
            for (int index = 0; index < ids.size(); index++) {
                if (!ids.contains(index)) throw new IllegalArgumentException("Missing Java container slot " + index);
            }
        }
    }

    /**
     * UiBindings for one resolve call. It keys slots by Java slot number, builds named collections
     * over slot ranges, keeps globals shared by every scope, and in decorate annotates resolved
     * nodes with slot, count and action data.
     */
    static class Controller implements UiBindings {
        /**
         * Java slot of the crafter result: 9 grid slots followed by 36 player slots.
         */
        static final int CRAFTER_RESULT_SLOT = 45;
        /**
         * Per-control checked states, replaced by resolveScene and read by controlBindings.
         */
        private Map<String, Boolean> toggles = Map.of();
        private static final List<String> BEACON_EFFECT_NAMES = List.of("potion.moveSpeed", "potion.digSpeed", "potion.resistance",
                "potion.jump", "potion.damageBoost", "potion.regeneration");

        /**
         * Slot actions that decorate copies into inventory_actions for nodes bound to an inventory
         * slot, after slotAction has rewritten item-specific names.
         */
        private static final Set<String> ACTIONS = Set.of("button.container_take_all_place_all", "button.container_take_half_place_one",
                "button.container_auto_place", "button.drop_one", "button.drop_all", "button.coalesce_stack", "button.shape_drawing",
                "button.container_slot_hovered");
        private final boolean nativeActions;
        private UiRetainedBindings retained;
        protected final Map<String, UiBindings.Collection> collections = new HashMap<>();
        protected final Map<String, JsonElement> globals = new HashMap<>();
        /**
         * Entries from the bundle tooltip, returned only for the selected_item_details_factory
         * factory.
         */
        private List<UiFactoryInstances.Instance> itemDetails = List.of();
        private SelectedItem selectedItem;
        /**
         * Names added through registerSingleton; decorate uses them to attach a slot to nodes
         * outside a collection scope.
         */
        private final Set<String> singletonCollections = new HashSet<>();
        private final Map<Integer, Slot> slots = new HashMap<>();

        /**
         * The general constructor runs first so the slot map and shared collections exist before
         * the kind-specific collections index into it. Singleton slot numbers are
         * container-relative from 0.
         */
        private Controller(final MenuView menu, final Title title, final boolean nativeActions) {
            this(menu.containerSlots, menu.slots, menu.cursor, title, nativeActions);
            if (menu.kind == Kind.BREWING_STAND) {
                // Brewing result bottles are container slots 0 to 2, the input slot 3 and the fuel
                // slot 4.
                this.collections.put("brewing_result_items", collection(this.slots, 0, 3));
                this.registerSingleton("brewing_input_item", 3, "");
                this.registerSingleton("brewing_fuel_item", 4, "#empty_fuel_image_visible");
                this.globals.putAll(BrewingStandUi.bindings(menu.data));
            } else if (menu.kind == Kind.GRINDSTONE) {
                this.registerSingleton("grindstone_input_items", 0, "");
                this.registerSingleton("grindstone_additional_items", 1, "");
                this.registerSingleton("grindstone_result_items", 2, "");
                // The cross-out icon appears when the result slot is empty while either input
                // holds an item.
                this.globals.put("#cross_out_icon", new JsonPrimitive(empty(2) && (!empty(0) || !empty(1))));
            } else if (menu.kind == Kind.CARTOGRAPHY) {
                this.registerSingleton("cartography_input_items", 0, "");
                this.registerSingleton("cartography_additional_items", 1, "");
                this.registerSingleton("cartography_result_items", 2, "");
                this.globals.putAll(CartographyUi.bindings(menu.data));
            } else if (menu.kind == Kind.SMITHING_TABLE) {
                this.globals.put("$use_smithing_table_2_ui", new JsonPrimitive(true));
                this.registerSingleton("smithing_table_template_items", 0, "");
                this.registerSingleton("smithing_table_input_items", 1, "");
                this.registerSingleton("smithing_table_material_items", 2, "");
                this.registerSingleton("smithing_table_result_items", 3, "");
                this.globals.putAll(smithingBindings(menu.data));
            } else if (menu.kind == Kind.CRAFTER) {
                this.globals.putAll(crafterBindings(menu.data));
            } else if (menu.kind == Kind.STONECUTTER) {
                this.registerSingleton("stonecutter_input_items", 0, "");
                this.registerSingleton("stonecutter_result_items", 1, "");
                this.collections.put("stones", options(menu.kind, menu.data, "#stone_selector_total_items", "#stone_cell_background_texture"));
            } else if (menu.kind == Kind.LOOM) {
                this.registerSingleton("loom_input_items", 0, "#empty_image_visible");
                this.registerSingleton("loom_dye_items", 1, "#empty_image_visible");
                this.registerSingleton("loom_material_items", 2, "#empty_image_visible");
                this.registerSingleton("loom_result_items", 3, "");
                // Runs after the material singleton exists, because withBinding reads the current
                // collection and replaces it.
                this.withBinding("loom_material_items", "#container_cell_background_texture", new JsonPrimitive("textures/ui/cell_image"));
                this.collections.put("patterns", options(menu.kind, menu.data, "#pattern_selector_total_items", "#pattern_cell_background_texture"));
            } else if (menu.kind == Kind.ANVIL) {
                this.registerSingleton("anvil_input_items", 0, "");
                this.registerSingleton("anvil_material_items", 1, "");
                this.registerSingleton("anvil_result_items", 2, "");
            } else if (menu.kind == Kind.ENCHANTING) {
                this.registerSingleton("enchanting_input_items", 0, "");
                this.registerSingleton("enchanting_lapis_items", 1, "");
                this.collections.put("#enchant_buttons", enchantButtons(menu.data));
            } else if (menu.kind == Kind.BEACON) {
                this.registerSingleton("beacon_payment_items", 0, "");
                this.globals.put("#supports_netherite", new JsonPrimitive(true));
            }
        }

        /**
         * Container items cover slots 0 to containerSize - 1, then 27 inventory slots, then 9
         * hotbar slots; for a 27-slot chest the inventory is 27 to 53 and the hotbar 54 to 62.
         * collection() dereferences every slot in those ranges, so the slot list must be complete,
         * as MenuView ensures.
         */
        Controller(final int containerSize, final List<Slot> menuSlots, final Map<String, JsonElement> cursor,
                final Title title, final boolean nativeActions) {
            this.nativeActions = nativeActions;
            menuSlots.forEach(slot -> this.slots.put(slot.javaSlot, slot));
            this.collections.put("container_items", collection(this.slots, 0, containerSize));
            this.collections.put("inventory_items", collection(this.slots, containerSize, 27));
            this.collections.put("hotbar_items", collection(this.slots, containerSize + 27, 9));
            this.globals.put("$container_title", new JsonPrimitive(title.raw));
            this.globals.put("$localize_title", new JsonPrimitive(title.localize));
            this.globals.put("$thistext", new JsonPrimitive(title.raw));
            this.globals.put("$desktop_screen", new JsonPrimitive(true));
            this.globals.put("$pocket_screen", new JsonPrimitive(false));
            this.globals.put("#is_using_gamepad", new JsonPrimitive(false));
            this.globals.put("#is_using_touch", new JsonPrimitive(false));
            this.globals.put("#is_container_screen", new JsonPrimitive(true));
            this.globals.put("#close_button_visible", new JsonPrimitive(true));
            // Cursor presentation values go into globals first, then #inventory_selected_item is
            // set to a cursor reference, which also overrides any cursor key of that name;
            // selectedItem may replace it with a slot reference.
            this.globals.putAll(cursor);
            final JsonObject cursorReference = new JsonObject();
            cursorReference.addProperty("cursor", true);
            this.globals.put("#inventory_selected_item", cursorReference);
        }

        @Override
        public UiRetainedBindings retainedBindings() {
            return this.retained;
        }

        final Controller retain(final UiRetainedBindings retained) {
            this.retained = retained;
            return this;
        }

        final Controller bundle(final BundleTooltipUi.View tooltip, final String emptyDescription) {
            this.itemDetails = tooltip.details();
            this.globals.putAll(BundleTooltipUi.bindings(tooltip, emptyDescription));
            this.collections.put("bundle_items", BundleTooltipUi.collection(tooltip));
            return this;
        }

        /**
         * A null selection leaves the cursor reference in place. Otherwise the source slot must
         * exist and show a stack count at least as large as the selection, so selecting 3 from a
         * slot showing 2 is rejected. The selection's presentation then overrides globals and the
         * reference points at its source slot.
         */
        final Controller selectedItem(final SelectedItem selected) {
            if (selected == null) return this;
            final Slot source = this.slots.get(selected.sourceSlot);
            if (source == null || !source.presentation.containsKey("#inventory_stack_count") ||
                    selected.count > source.presentation.get("#inventory_stack_count").getAsInt()) {
                throw new IllegalArgumentException("Selected inventory item differs from its source slot");
            }
            this.selectedItem = selected;
            this.globals.putAll(selected.presentation);
            final JsonObject reference = new JsonObject();
            reference.addProperty("selected_slot", selected.sourceSlot);
            this.globals.put("#inventory_selected_item", reference);
            this.globals.put("#inventory_selected_item_stack_count", new JsonPrimitive(selected.count));
            return this;
        }

        /**
         * The collection and the singleton name are registered together; decorate relies on both
         * to resolve a node's slot.
         */
        protected final void registerSingleton(final String name, final int slot, final String emptyBinding) {
            this.collections.put(name, singleton(this.slots, slot, emptyBinding));
            this.singletonCollections.add(name);
        }

        /**
         * Each entry copies the slot presentation and adds a java_slot reference plus a 0-based
         * index within the collection; for a 27-slot chest, inventory entry 0 refers to Java slot
         * 27. A slot missing from the map raises NullPointerException.
         */
        static UiBindings.Collection collection(final Map<Integer, Slot> slots, final int first, final int size) {
            final List<Map<String, JsonElement>> entries = new ArrayList<>();
            for (int index = 0; index < size; index++) {
                final Slot slot = slots.get(first + index);
                final Map<String, JsonElement> values = new HashMap<>(slot.presentation);
                final JsonObject reference = new JsonObject();
                reference.addProperty("java_slot", slot.javaSlot);
                values.put("#item_renderer_data", reference);
                values.put("#collection_index", new JsonPrimitive(index));
                entries.add(values);
            }
            return new UiBindings.Collection(entries, Map.of("#collection_total_items", new JsonPrimitive(size)));
        }

        /**
         * Folds the single entry's values into the details, so they are visible both inside and
         * outside a collection scope. When emptyBinding is named, a missing or non-numeric
         * #inventory_stack_count is rejected; otherwise the flag is true exactly when the count is
         * 0, and it is written to details and entry alike.
         */
        private static UiBindings.Collection singleton(final Map<Integer, Slot> slots, final int slot, final String emptyBinding) {
            final UiBindings.Collection collection = collection(slots, slot, 1);
            final HashMap<String, JsonElement> details = new HashMap<>(collection.details());
            final HashMap<String, JsonElement> entry = new HashMap<>(collection.entries().getFirst());
            details.putAll(entry);
            if (!emptyBinding.isEmpty()) {
                final JsonElement count = details.get("#inventory_stack_count");
                if (count == null || !count.isJsonPrimitive() || !count.getAsJsonPrimitive().isNumber()) {
                    throw new IllegalArgumentException("Brewing slot count is unavailable");
                }
                details.put(emptyBinding, new JsonPrimitive(count.getAsInt() == 0));
                entry.put(emptyBinding, new JsonPrimitive(count.getAsInt() == 0));
            }
            return new UiBindings.Collection(List.of(entry), details);
        }

        @Override
        public Map<String, JsonElement> globals() {
            return this.globals;
        }

        @Override
        public String defaultCollection() {
            return "container_items";
        }

        @Override
        public boolean ownsCollection(final String name) {
            // form_buttons and custom_form are claimed as well and resolve to empty collections.
            return this.collections.containsKey(name) || Set.of("form_buttons", "custom_form").contains(name);
        }

        @Override
        public UiBindings.Collection collection(final String name, final UiBindings.Scope parent) {
            if (Set.of("form_buttons", "custom_form").contains(name)) return new UiBindings.Collection(List.of(), Map.of());
            final UiBindings.Collection result = this.collections.get(name);
            if (result == null) throw new IllegalArgumentException("Unsupported inventory collection " + name);
            return result;
        }

        @Override
        public Map<String, JsonElement> variables(final UiBindings.Scope scope) {
            return scope == null ? Map.of() : collection(scope.collection(), scope.parent()).entries().get(scope.index());
        }

        @Override
        public Map<String, JsonElement> bindings(final UiBindings.Scope scope) {
            final Map<String, JsonElement> values = new HashMap<>(this.globals);
            values.putAll(this.variables(scope));
            // Only entries of bundle_items may keep #is_selected_bundle_item_slot; everywhere else
            // it is forced to false.
            if (scope == null || !"bundle_items".equals(scope.collection())) {
                values.put("#is_selected_bundle_item_slot", new JsonPrimitive(false));
            }
            // Brewing bottle and fuel entries get an empty-image flag computed from the raw
            // numeric count, which must be present.
            if (scope != null && Set.of("brewing_result_items", "brewing_fuel_item").contains(scope.collection())) {
                final JsonElement count = values.get("#inventory_stack_count");
                if (count == null || !count.isJsonPrimitive() || !count.getAsJsonPrimitive().isNumber()) {
                    throw new IllegalArgumentException("Brewing slot count is unavailable");
                }
                values.put(scope.collection().equals("brewing_result_items") ? "#empty_bottle_image_visible" : "#empty_fuel_image_visible",
                        new JsonPrimitive(count.getAsInt() == 0));
            }
            // The numeric count is replaced by InventoryStackCount.format's result last, after the
            // brewing check above has read the number.
            final JsonElement count = values.get("#inventory_stack_count");
            if (count != null && count.isJsonPrimitive() && count.getAsJsonPrimitive().isNumber()) {
                values.put("#inventory_stack_count", new JsonPrimitive(InventoryStackCount.format(count.getAsInt())));
            }
            return values;
        }

        @Override
        public Map<String, JsonElement> controlBindings(final String name) {
            // A control with no toggle entry gets no #toggle_state binding at all, rather than
            // false.
            final Boolean checked = this.toggles.get(name);
            return checked == null ? Map.of() : Map.of("#toggle_state", new JsonPrimitive(checked));
        }

        @Override
        public String factoryKey() {
            return "";
        }

        @Override
        public List<UiFactoryInstances.Instance> factoryInstances(final String name, final UiBindings.Scope scope) {
            // Any other factory name yields null rather than an empty list.
            return name.equals("selected_item_details_factory") ? this.itemDetails : null;
        }

        /**
         * Mutates node in place. It marks manual grids, attaches collection and slot references,
         * switches item renderers to cursor or selected-item sources, labels count text, and
         * resolves button mappings into inventory_actions or a close command.
         */
        @Override
        public void decorate(final JsonObject node, final JsonObject control, final Map<String, JsonElement> resolved,
                final UiBindings.Scope scope) {
            if (this.nativeActions && "grid".equals(JsonUiProgram.string(node, "type")) &&
                    node.has("collection_name") && !node.has("grid_item_template")) {
                node.addProperty("inventory_manual", true);
            }
            // Inside a collection scope, #item_renderer_data decides the reference: a java_slot
            // becomes inventory_slot, an option_slot stays option_slot, and a bundle_slot brings
            // its identity along.
            if (scope != null) {
                node.addProperty("collection", scope.collection());
                node.addProperty("collection_index", scope.index());
                if (this.variables(scope).get("#item_renderer_data") instanceof JsonObject reference && reference.has("java_slot")) {
                    node.addProperty("inventory_slot", reference.get("java_slot").getAsInt());
                } else if (this.variables(scope).get("#item_renderer_data") instanceof JsonObject optionReference && optionReference.has("option_slot")) {
                    node.addProperty("option_slot", optionReference.get("option_slot").getAsInt());
                } else if (this.variables(scope).get("#item_renderer_data") instanceof JsonObject bundleReference && bundleReference.has("bundle_slot")) {
                    node.addProperty("bundle_slot", bundleReference.get("bundle_slot").getAsInt());
                    node.addProperty("bundle_identity", bundleReference.get("bundle_identity").getAsInt());
                }
            } else if (this.singletonCollections.contains(UiExpression.text(resolved.get("$item_collection_name")))) {
                final String collection = UiExpression.text(resolved.get("$item_collection_name"));
                final JsonObject reference = this.collections.get(collection).details().get("#item_renderer_data").getAsJsonObject();
                node.addProperty("inventory_slot", reference.get("java_slot").getAsInt());
                node.addProperty("collection", collection);
                node.addProperty("collection_index", 0);
            }
            // A renderer showing the cursor or a selected item must not keep a slot or bundle
            // reference, so these are removed before the cursor or selected-slot marker is set.
            if ("inventory_item_renderer".equals(JsonUiProgram.string(node, "renderer")) &&
                    resolved.get("#item_id_aux") instanceof JsonObject reference &&
                    (reference.has("selected_slot") || reference.has("cursor"))) {
                node.remove("inventory_slot");
                node.remove("bundle_slot");
                node.remove("bundle_identity");
                if (reference.has("selected_slot")) {
                    node.addProperty("inventory_selected_slot", reference.get("selected_slot").getAsInt());
                } else {
                    node.addProperty("inventory_cursor", true);
                }
            }
            // Any #item_id_aux object carrying a java_slot, such as the {java_slot: 45} built for
            // #crafter_output_item, binds the renderer to that slot.
            if ("inventory_item_renderer".equals(JsonUiProgram.string(node, "renderer")) &&
                    resolved.get("#item_id_aux") instanceof JsonObject preview && preview.has("java_slot")) {
                node.addProperty("inventory_slot", preview.get("java_slot").getAsInt());
            }
            if ("label".equals(JsonUiProgram.string(node, "type"))) {
                final String countSource = countSource(control, resolved);
                // A label takes its count from the slot or bundle entry it is bound to; a label
                // fed by the selected-item count drops those references and reads the selection,
                // or the cursor when nothing is selected.
                if (node.has("inventory_slot") && "#inventory_stack_count".equals(countSource)) {
                    node.addProperty("inventory_count", "slot");
                } else if (node.has("bundle_slot") && "#inventory_stack_count".equals(countSource)) {
                    node.addProperty("inventory_count", "bundle");
                } else if ("#inventory_selected_item_stack_count".equals(countSource)) {
                    node.remove("inventory_slot");
                    node.remove("bundle_slot");
                    node.remove("bundle_identity");
                    node.addProperty("inventory_count", this.selectedItem == null ? "cursor" : "selected");
                    if (this.selectedItem != null) node.addProperty("inventory_selected_slot", this.selectedItem.sourceSlot);
                }
            }
            // The mappings array is rewritten in place: the three id fields are replaced by their
            // resolved text and ignored becomes a plain boolean.
            if (!node.has("button_mappings") || !node.get("button_mappings").isJsonArray()) return;
            final JsonArray actions = new JsonArray();
            for (final JsonElement element : node.getAsJsonArray("button_mappings")) {
                final JsonObject mapping = element.getAsJsonObject();
                for (final String field : List.of("from_button_id", "to_button_id", "mapping_type")) {
                    if (mapping.has(field)) {
                        mapping.addProperty(field, UiExpression.text(
                                JsonUiProgram.resolveValue(mapping.get(field), resolved, 0)));
                    }
                }
                final boolean ignored = UiExpression.truth(JsonUiProgram.resolveValue(mapping.get("ignored"), resolved, 0));
                if (mapping.has("ignored")) mapping.addProperty("ignored", ignored);
                if (ignored) continue;
                // slotAction maps item-specific button names to container ones, and the mapping is
                // renamed only for names in ACTIONS. Nodes without a slot never gain actions,
                // though an exit button still sets the close command.
                final String action = slotAction(JsonUiProgram.string(mapping, "to_button_id"));
                if (action != null && node.has("inventory_slot") && ACTIONS.contains(action)) {
                    mapping.addProperty("to_button_id", action);
                }
                // auto_place_one is not in ACTIONS, so under native actions only the copy placed
                // in inventory_actions carries it; the original mapping keeps its resolved name.
                if (node.has("inventory_slot") && (ACTIONS.contains(action) ||
                        this.nativeActions && "button.container_auto_place_one".equals(action))) {
                    final JsonObject translated = mapping.deepCopy();
                    translated.addProperty("to_button_id", action);
                    actions.add(translated);
                } else if (Set.of("button.menu_exit", "button.try_menu_exit").contains(action)) {
                    node.addProperty("inventory_command", "close");
                }
            }
            if (!actions.isEmpty()) node.add("inventory_actions", actions);
        }

        /**
         * data[0] is the template type, limited to 0 to 2. The template overlay shows while the
         * template slot is empty; armor overlays need type 2 and ingot or tool overlays type 1.
         * The cross-out icon needs all three inputs filled and the result empty.
         */
        private Map<String, JsonElement> smithingBindings(final List<Integer> data) {
            Kind.SMITHING_TABLE.validateData(data);
            final int type = data.getFirst();
            if (type < 0 || type > 2) throw new IllegalArgumentException("Unsupported smithing template type");
            final boolean template = this.empty(0);
            final boolean input = this.empty(1);
            final boolean material = this.empty(2);
            return Map.of(
                    "#cross_out_icon", new JsonPrimitive(!template && !input && !material && this.empty(3)),
                    "#show_input_overlay_templates", new JsonPrimitive(template),
                    "#show_input_overlay_armors", new JsonPrimitive(input && type == 2),
                    "#show_input_overlay_armors_and_tools", new JsonPrimitive(input && type == 1),
                    "#show_material_overlay_ingot", new JsonPrimitive(material && type == 1),
                    "#show_material_overlay_all", new JsonPrimitive(material && type == 2));
        }

        /**
         * data[0] is a 9-bit mask of grid slots, so it must lie from 0 to 511; bit i sets
         * #button_visible i. Example: mask 5 (binary 101) makes slots 0 and 2 true. Any non-zero
         * data[1] selects the powered arrow texture.
         */
        private Map<String, JsonElement> crafterBindings(final List<Integer> data) {
            Kind.CRAFTER.validateData(data);
            final int disabled = data.get(0);
            if (disabled < 0 || disabled >= 512) throw new IllegalArgumentException("Invalid crafter slot mask");
            final Map<String, JsonElement> bindings = new HashMap<>();
            for (int slot = 0; slot < 9; slot++) {
                bindings.put("#button_visible" + slot, new JsonPrimitive((disabled >> slot & 1) != 0));
            }
            bindings.put("#redstone_arrow_texture", new JsonPrimitive(data.get(1) != 0 ?
                    "textures/ui/redstone_arrow_powered" : "textures/ui/redstone_arrow_unpowered"));
            final JsonObject output = new JsonObject();
            output.addProperty("java_slot", CRAFTER_RESULT_SLOT);
            bindings.put("#crafter_output_item", output);
            final Slot result = this.slots.get(CRAFTER_RESULT_SLOT);
            // Without a result slot or hover text, the preview info falls back to an empty string.
            final JsonElement hover = result == null ? null : result.presentation.get("#hover_text");
            bindings.put("#crafting_preview_info", hover == null ? new JsonPrimitive("") : hover);
            return bindings;
        }

        /**
         * data is [cost, player level, creative]. A cost of 40 or more is too expensive unless
         * creative. The result is takeable when present and either creative or cost at most level.
         * Example: cost 5, level 3, result present, not creative gives text with 5, red true,
         * green false. A cost below 1 shows no text.
         */
        Map<String, JsonElement> anvilBindings(final List<Integer> data, final UnaryOperator<String> translate) {
            final int cost = data.get(0);
            final int level = data.get(1);
            final boolean creative = data.get(2) != 0;
            final boolean expensive = cost >= 40 && !creative;
            final boolean takeable = !this.empty(2) && (creative || cost <= level);
            final String text;
            if (cost < 1) text = "";
            else if (expensive) text = translate.apply("container.repair.expensive");
            else text = translate.apply("container.repair.cost").replace("%1$d", Integer.toString(cost)).replace("%d", Integer.toString(cost));
            return Map.of(
                    "#cross_out_icon", new JsonPrimitive(this.empty(2) && (!this.empty(0) || !this.empty(1))),
                    "#cost_text", new JsonPrimitive(text),
                    "#cost_text_green", new JsonPrimitive(takeable && !expensive),
                    "#cost_text_red", new JsonPrimitive(expensive || !takeable),
                    "#text_box_enabled", new JsonPrimitive(!this.empty(0)));
        }

        /**
         * Status 3 means no offer (cost of 0 or less), 0 selectable, 1 not enough lapis and 2
         * level too low; offer i needs more than i lapis, so with 2 lapis offer 2 gets 1. Creative
         * mode skips the lapis and level checks.
         */
        static int enchantStatus(final int index, final int cost, final int lapis, final int level, final boolean creative) {
            if (cost <= 0) return 3;
            if (creative) return 0;
            if (lapis <= index) return 1;
            return level < cost ? 2 : 0;
        }

        /**
         * data is [cost0, cost1, cost2, lapis, level, creative]. Runes come from the option slots
         * after the 36 player slots (Java slots 38 to 40). #open is true when at least one offer
         * exists.
         */
        private UiBindings.Collection enchantButtons(final List<Integer> data) {
            final int lapis = data.get(3);
            final int level = data.get(4);
            final boolean creative = data.get(5) != 0;
            final List<Map<String, JsonElement>> entries = new ArrayList<>();
            boolean open = false;
            for (int index = 0; index < 3; index++) {
                final int cost = data.get(index);
                final int status = enchantStatus(index, cost, lapis, level, creative);
                open |= status != 3;
                final Slot option = this.slots.get(Kind.ENCHANTING.containerSlots + 36 + index);
                // A missing #runes value, or an offer with status 3, shows empty runes.
                final JsonElement runes = option.presentation.get("#runes");
                final java.util.HashMap<String, JsonElement> values = new java.util.HashMap<>();
                values.put("#collection_index", new JsonPrimitive(index));
                values.put("#selectable_button_visibility", new JsonPrimitive(status == 0));
                values.put("#selectable_dust_is_visible", new JsonPrimitive(status == 0));
                values.put("#unselectable_button_visibility", new JsonPrimitive(status == 1 || status == 2));
                values.put("#unselectable_dust_is_visible", new JsonPrimitive(status == 1 || status == 2));
                values.put("#cost", new JsonPrimitive(status == 3 ? "" : Integer.toString(cost)));
                values.put("#runes", status == 3 || runes == null ? new JsonPrimitive("") : runes);
                values.put("#hover_text", new JsonPrimitive(""));
                entries.add(values);
            }
            this.globals.put("#open", new JsonPrimitive(open));
            return new UiBindings.Collection(entries, Map.of("#collection_total_items", new JsonPrimitive(3)));
        }

        /**
         * Payment counts as present when container slot 0 holds items. Each button becomes an
         * entry-less collection named after it, whose details carry the flags derived from
         * beaconState.
         */
        void beaconButtons(final List<Integer> data, final UnaryOperator<String> translate) {
            final int primary = data.get(1);
            for (int index = 0; index < BEACON_BUTTONS.size(); index++) {
                final int state = ContainerUi.beaconState(index, data, !this.empty(0));
                final java.util.HashMap<String, JsonElement> details = new java.util.HashMap<>();
                details.put("#collection_total_items", new JsonPrimitive(0));
                details.put("#active", new JsonPrimitive(state == 0 || state == 3));
                details.put("#inactive", new JsonPrimitive(state == 1));
                details.put("#selected", new JsonPrimitive(state == 3));
                details.put("#button_visible", new JsonPrimitive(state != 2));
                details.put("#button_hover", new JsonPrimitive(beaconHover(index, primary, translate)));
                // The extra image is selected on button 8 whenever a primary exists, and on effect
                // buttons 2 to 6 only for the button of the current primary.
                details.put("#extra_image_selection", new JsonPrimitive(index == 8 ? primary != 0 :
                        index >= 2 && index <= 6 && primary == index - 1));
                this.collections.put(BEACON_BUTTONS.get(index), new UiBindings.Collection(List.of(), details));
            }
        }

        /**
         * Index 0 shows gui.done and index 1 gui.cancel; button 8 with no primary, or any effect
         * id 0, gives an empty hover. Button 8 appends the potency.1 translation to the primary
         * effect's name.
         */
        private static String beaconHover(final int index, final int primary, final UnaryOperator<String> translate) {
            if (index < 2) return translate.apply(index == 0 ? "gui.done" : "gui.cancel");
            final int effect = index == 8 ? primary : index - 1;
            if (effect == 0) return "";
            final String name = translate.apply(BEACON_EFFECT_NAMES.get(effect - 1));
            return index == 8 ? name + " " + translate.apply("potion.potency.1") : name;
        }

        /**
         * Rebuilds the collection with new maps, putting the value both into the details and into
         * each entry, and replaces the stored collection.
         */
        private void withBinding(final String collection, final String name, final JsonElement value) {
            final UiBindings.Collection current = this.collections.get(collection);
            final HashMap<String, JsonElement> details = new HashMap<>(current.details());
            details.put(name, value);
            final List<Map<String, JsonElement>> entries = new ArrayList<>();
            for (final Map<String, JsonElement> entry : current.entries()) {
                final HashMap<String, JsonElement> values = new HashMap<>(entry);
                values.put(name, value);
                entries.add(values);
            }
            this.collections.put(collection, new UiBindings.Collection(entries, details));
        }

        /**
         * data is [selected, count]. Option entries come from the slots after the 36 player slots
         * and carry an option_slot reference instead of a Java slot. Only the selected index gets
         * the inverted background. Example: stonecutter, selected 1, count 3 reads Java slots 38
         * to 40 and inverts entry 1.
         */
        private UiBindings.Collection options(final Kind kind, final List<Integer> data, final String total, final String background) {
            final int selected = data.get(0);
            final int count = data.get(1);
            final List<Map<String, JsonElement>> entries = new ArrayList<>();
            for (int index = 0; index < count; index++) {
                final Slot option = this.slots.get(kind.containerSlots() + 36 + index);
                final HashMap<String, JsonElement> values = new HashMap<>(option.presentation);
                final JsonObject reference = new JsonObject();
                reference.addProperty("option_slot", index);
                values.put("#item_renderer_data", reference);
                values.put("#collection_index", new JsonPrimitive(index));
                final JsonElement amount = option.presentation.get("#inventory_stack_count");
                // The displayed count is formatted text, or empty when the option slot has no
                // count.
                values.put("#item_stack_count", new JsonPrimitive(amount == null ? "" : InventoryStackCount.format(amount.getAsInt())));
                values.put(background, new JsonPrimitive(index == selected ?
                        "textures/ui/cell_image_invert" : "textures/ui/cell_image_normal"));
                entries.add(values);
            }
            // The total is published under the generic name and under the kind-specific one, such
            // as #stone_selector_total_items.
            return new UiBindings.Collection(entries, Map.of("#collection_total_items", new JsonPrimitive(count), total, new JsonPrimitive(count)));
        }

        private boolean empty(final int javaSlot) {
            final Slot slot = this.slots.get(javaSlot);
            final JsonElement count = slot == null ? null : slot.presentation.get("#inventory_stack_count");
            // A missing slot, a missing or non-primitive count, and a count of 0 or less all count
            // as empty.
            return count == null || !count.isJsonPrimitive() || count.getAsInt() <= 0;
        }

        /**
         * Names outside the button. prefix, or already starting with button.container_, pass
         * through unchanged. Otherwise a take_all_place_all or take_half_place_one suffix becomes
         * the container button and a coalesce_stack suffix becomes button.coalesce_stack, so
         * button.inventory_take_all_place_all turns into button.container_take_all_place_all;
         * button.drop_one stays as it is.
         */
        private static String slotAction(final String action) {
            if (action == null || !action.startsWith("button.") || action.startsWith("button.container_")) return action;
            for (final String shared : List.of("take_all_place_all", "take_half_place_one")) {
                if (action.endsWith("_" + shared)) return "button.container_" + shared;
            }
            return action.endsWith("_coalesce_stack") ? "button.coalesce_stack" : action;
        }

        /**
         * Starts from the binding named by the control's text. Each later binding not of type none
         * and not ignored that targets #text replaces it with its own source expression, or with
         * an empty string when it draws from another control. The last matching binding wins.
         * Bindings given as an expression are resolved first, and a non-array result keeps the
         * text binding.
         */
        private static String countSource(final JsonObject control, final Map<String, JsonElement> values) {
            String source = JsonUiProgram.bindingName(control, "text", values);
            final JsonElement bindings = control.has("bindings") && control.get("bindings").isJsonArray() ? control.get("bindings") :
                    JsonUiProgram.resolveValue(control.get("bindings"), values, 0);
            if (!bindings.isJsonArray()) return source;
            for (final JsonElement element : bindings.getAsJsonArray()) {
                final JsonObject binding = element.getAsJsonObject();
                if ("none".equals(JsonUiProgram.bindingName(binding, "binding_type", values)) ||
                        UiExpression.truth(JsonUiProgram.resolveValue(binding.get("ignored"), values, 0))) continue;
                final String expression = JsonUiProgram.bindingSource(binding, values);
                final String target = binding.has("target_property_name") ? JsonUiProgram.bindingName(binding, "target_property_name", values) :
                        binding.has("binding_name_override") ? JsonUiProgram.bindingName(binding, "binding_name_override", values) : expression;
                if ("#text".equals(target)) source = JsonUiProgram.bindingName(binding, "source_control_name", values).isEmpty() ? expression : "";
            }
            return source;
        }
    }
}
