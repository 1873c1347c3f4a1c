/*
 * Builds the authored scene for the player inventory or the crafting-table screen from a
 * JsonUiProgram. resolve picks the host template from the menu state's workbench flag. It hands
 * the program a Controller that publishes the slot collections, the recipe-book rows, and the
 * layout, tab and selection flags as bindings. It then wraps the resolved root in a scene object
 * carrying the format, the menu id and an empty missing_templates array. An instance made by
 * forContext is tied to one family and passes one UiRetainedBindings to every resolve call, while
 * the public constructor accepts either family and passes null. State, Cell and MenuView check
 * their ranges and copy their lists and maps when constructed.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.InventoryLayout;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.InventoryLeftTabIndex;

public final class PlayerInventoryUi {
    /**
     * Special selectedIndex value: when State holds it, every scoped element reports as selected,
     * and decorate marks nodes whose #visible binding names a selection flag with
     * selected_cell_visible.
     */
    public static final int DRAWN_SELECTION = -2;
    /**
     * Binding names that selectionBound looks for, after resolving a $ indirection, to decide
     * whether a control's visibility follows the selection.
     */
    private static final Set<String> SELECTION_FLAGS = Set.of("#is_recipe_selected_slot", "#is_creative_selected_slot");
    private final JsonUiProgram program;
    /**
     * Null means the instance serves both families; otherwise resolve rejects any menu whose
     * state.workbench differs from this value.
     */
    private final Boolean workbench;
    /**
     * Created once per forContext instance and passed to every Controller it builds, so retained
     * values are shared across that instance's resolve calls; null for instances from the public
     * constructor.
     */
    private final UiRetainedBindings retained;

    public PlayerInventoryUi(final JsonUiProgram program) {
        this(program, null, null);
    }

    private PlayerInventoryUi(final JsonUiProgram program, final Boolean workbench, final UiRetainedBindings retained) {
        this.program = Objects.requireNonNull(program);
        this.workbench = workbench;
        this.retained = retained;
    }

    public static PlayerInventoryUi forContext(final JsonUiProgram program, final boolean workbench) {
        return new PlayerInventoryUi(program, workbench, new UiRetainedBindings());
    }

    /**
     * True when the program defines the host template that resolve would use for the given family.
     */
    public boolean presents(final boolean workbench) {
        return this.program.defines(host(workbench));
    }

    private static String host(final boolean workbench) {
        return workbench ? "crafting.crafting_screen" : "crafting.inventory_screen";
    }

    public JsonObject resolve(final MenuView menu) {
        return this.resolve(menu, null);
    }

    public JsonObject resolve(final MenuView menu, final Map<String,UiBindings.Window> windows) {
        return this.resolve(menu, windows, BundleTooltipUi.View.inactive());
    }

    /**
     * Throws instead of returning a partial scene, either on a family mismatch or when the program
     * yields no root or reports any missing template; the controller also receives the tooltip
     * view and the translated empty-bundle description.
     */
    public JsonObject resolve(final MenuView menu, final Map<String,UiBindings.Window> windows, final BundleTooltipUi.View tooltip) {
        if (this.workbench != null && this.workbench != menu.state.workbench) throw new IllegalArgumentException("Player inventory program belongs to another family");
        final JsonUiProgram.Resolution resolved = this.program.resolve(host(menu.state.workbench), new Controller(menu, windows).retain(this.retained).bundle(tooltip, this.program.translate("item.bundle.empty.description")));
        if (resolved.root() == null || !resolved.missingTemplates().isEmpty()) throw new IllegalArgumentException("Incomplete authored player inventory scene");
        final JsonObject scene = new JsonObject();
        scene.addProperty("format", 1);
        scene.addProperty("menu_id", menu.menuId);
        scene.add("root", resolved.root());
        scene.add("missing_templates", new JsonArray());
        return scene;
    }

    public JsonObject help(final boolean creative, final int selected) {
        return HelpUi.resolve(this.program, creative, selected);
    }

    public record Cell(int id, int sourceId, int groupIndex, int modifier, int availability,
                       int quantity, boolean disabled, boolean needsTable, String groupName,
                       Map<String,JsonElement> presentation) {
        public Cell {
            // Accepted ranges are id >= 0, groupIndex >= -1, modifier 0..2 and availability 0..3;
            // presentation is copied, so later changes to the caller's map do not reach the cell.
            if (id < 0 || groupIndex < -1 || modifier < 0 || modifier > 2 || availability < 0 || availability > 3) throw new IllegalArgumentException("Invalid player recipe cell");
            Objects.requireNonNull(groupName);
            presentation = ContainerUi.copy(presentation);
        }
    }

    public record State(boolean workbench, boolean creative, int inventoryLayout, int craftingLayout,
                        int leftTab, int rightTab, boolean filtering, String query, String tabLabel,
                        String craftingLabel, List<Integer> categoryCounts, List<Cell> cells,
                        String selectedCollection, int selectedIndex) {
        public State {
            // Both layouts must be in 0..4, leftTab in 0..6, rightTab in 0..2, and selectedIndex
            // no lower than DRAWN_SELECTION. categoryCounts needs exactly four non-negative
            // entries, one for each of the construction, equipment, items and nature tabs, in that
            // order.
            if (inventoryLayout < 0 || inventoryLayout > 4 || craftingLayout < 0 || craftingLayout > 4
                    || leftTab < 0 || leftTab > 6 || rightTab < 0 || rightTab > 2
                    || selectedIndex < DRAWN_SELECTION || categoryCounts.size() != 4
                    || categoryCounts.stream().anyMatch(count -> count < 0)) throw new IllegalArgumentException("Invalid player inventory state");
            Objects.requireNonNull(query);
            Objects.requireNonNull(tabLabel);
            Objects.requireNonNull(craftingLabel);
            Objects.requireNonNull(selectedCollection);
            categoryCounts = List.copyOf(categoryCounts);
            cells = List.copyOf(cells);
            // Cell ids must be unique because each one becomes the recipe_id that identifies a
            // recipe-book node.
            final Set<Integer> ids = new HashSet<>();
            for (final Cell cell : cells) if (!ids.add(cell.id)) throw new IllegalArgumentException("Duplicate player recipe identity");
        }

        /**
         * Values 1..3 are taken as stored; 0 and 4 fall back to 3 in creative and 2 otherwise. For
         * example, a non-workbench state with inventoryLayout 0 and creative set gives 3. A
         * workbench with craftingLayout 3, or with craftingLayout 0 in creative, gives 2.
         */
        public int effectiveLayout() {
            final int layout = this.workbench ? this.craftingLayout : this.inventoryLayout;
            final int selected = layout >= 1 && layout <= 3 ? layout : (this.creative ? 3 : 2);
            // Workbenches fall back from the creative layout to the recipe book layout.
            return this.workbench && selected == 3 ? 2 : selected;
        }
    }

    public record MenuView(int menuId, State state, List<ContainerUi.Slot> slots,
                           Map<String,JsonElement> cursor) {
        public MenuView {
            // Requires exactly 46 slots, each with a distinct javaSlot in 0..45, so every index
            // the Controller reads (0 output, from 1 crafting inputs, 5..8 armor, 45 offhand) has
            // exactly one slot.
            if (menuId < 0 || menuId > 0xFF || state == null || slots.size() != 46) throw new IllegalArgumentException("Invalid player inventory menu");
            slots = List.copyOf(slots);
            cursor = ContainerUi.copy(cursor);
            final Set<Integer> ids = new HashSet<>();
            for (final ContainerUi.Slot slot : slots) if (slot.javaSlot() < 0 || slot.javaSlot() >= 46 || !ids.add(slot.javaSlot())) throw new IllegalArgumentException("Invalid player inventory slot");
        }
    }

    private static final class Controller extends ContainerUi.Controller {
        private static final Set<String> RECIPE_ACTIONS = Set.of("button.recipe_select", "button.recipe_secondary", "button.recipe_tertiary");
        private final State state;
        private final Map<String,UiBindings.Window> windows;

        private Controller(final MenuView menu, final Map<String,UiBindings.Window> windows) {
            super(menu.state.workbench ? 10 : 9, menu.slots, menu.cursor, new ContainerUi.Title("", false), true);
            this.state = menu.state;
            this.windows = windows == null ? null : Map.copyOf(windows);
            // Tab and layout index variables come from the generated enums, so templates compare
            // against the same values the protocol uses; the survival, recipe-book and creative
            // layout variables map to InventoryOnly, Default and RecipeBookOnly respectively.
            this.globals.put("$construction_index", new JsonPrimitive(InventoryLeftTabIndex.RecipeConstruction.getValue()));
            this.globals.put("$equipment_index", new JsonPrimitive(InventoryLeftTabIndex.RecipeEquipment.getValue()));
            this.globals.put("$items_index", new JsonPrimitive(InventoryLeftTabIndex.RecipeItems.getValue()));
            this.globals.put("$nature_index", new JsonPrimitive(InventoryLeftTabIndex.RecipeNature.getValue()));
            this.globals.put("$search_index", new JsonPrimitive(InventoryLeftTabIndex.RecipeSearch.getValue()));
            this.globals.put("$survival_layout_index", new JsonPrimitive(InventoryLayout.InventoryOnly.getValue()));
            this.globals.put("$recipe_book_layout_index", new JsonPrimitive(InventoryLayout.Default.getValue()));
            this.globals.put("$creative_layout_index", new JsonPrimitive(InventoryLayout.RecipeBookOnly.getValue()));
            // Slots are keyed by javaSlot so the collections below can take runs of indices
            // regardless of the list order.
            final Map<Integer,ContainerUi.Slot> slots = new HashMap<>();
            menu.slots.forEach(slot -> slots.put(slot.javaSlot(), slot));
            // Crafting inputs start at slot 1: nine slots (1..9) at a workbench, four (1..4) in
            // the plain inventory.
            this.collections.put("crafting_input_items", collection(slots, 1, state.workbench ? 9 : 4));
            this.registerSingleton("crafting_output_items", 0, "");
            if (!state.workbench) {
                // Armor (slots 5..8) and the offhand (slot 45) exist only in the plain inventory
                // screen.
                this.collections.put("armor_items", collection(slots, 5, 4));
                this.registerSingleton("offhand_items", 45, "#empty_offhand_image_visible");
            }
            final List<Map<String,JsonElement>> recipes = new ArrayList<>();
            for (final Cell cell : state.cells) {
                // Presentation values are copied first, so the fixed keys below override any
                // presentation entry with the same name.
                final Map<String,JsonElement> values = new HashMap<>(cell.presentation);
                final JsonObject reference = new JsonObject();
                reference.addProperty("recipe_id", cell.id);
                values.put("#item_renderer_data", reference);
                values.put("#recipe_craftable_count", new JsonPrimitive(InventoryStackCount.format(cell.quantity)));
                values.put("#container_item_background", new JsonPrimitive(cell.availability));
                values.put("#container_item_modifier", new JsonPrimitive(cell.modifier));
                values.put("#group_item_group_name", new JsonPrimitive(cell.groupName));
                values.put("#needs_crafting_table", new JsonPrimitive(cell.needsTable));
                // Row position in recipe_book, which equals the cell's index in state.cells;
                // decorate relies on this to find the cell for a scope.
                values.put("#collection_index", new JsonPrimitive(recipes.size()));
                recipes.add(values);
            }
            this.collections.put("recipe_book", new UiBindings.Collection(recipes, Map.of(
                    "#collection_total_items", new JsonPrimitive(recipes.size()),
                    "#recipe_book_total_items", new JsonPrimitive(recipes.size()))));
            this.globals.put("#recipe_book_total_items", new JsonPrimitive(recipes.size()));
            this.globals.put("#tab_label_text", new JsonPrimitive(state.tabLabel));
            this.globals.put("#crafting_label_text", new JsonPrimitive(state.craftingLabel));
            this.globals.put("#text_box_item_name", new JsonPrimitive(state.query));
            this.globals.put("#filtering_enabled", new JsonPrimitive(state.filtering));
            this.globals.put("#is_creative_mode", new JsonPrimitive(state.creative));
            // Exactly one of these three flags is true, since effectiveLayout always returns 1, 2
            // or 3.
            this.globals.put("#is_survival_layout", new JsonPrimitive(state.effectiveLayout() == 1));
            this.globals.put("#is_recipe_book_layout", new JsonPrimitive(state.effectiveLayout() == 2));
            this.globals.put("#is_creative_layout", new JsonPrimitive(state.effectiveLayout() == 3));
            this.globals.put("#is_creative_and_recipe_book_layout", new JsonPrimitive(state.creative && state.effectiveLayout() == 2));
            this.globals.put("#is_creative_and_creative_layout", new JsonPrimitive(state.creative && state.effectiveLayout() == 3));
            this.globals.put("#is_creative_layout_button_visible", new JsonPrimitive(state.creative && !state.workbench));
            final List<String> tabs = List.of("construct", "equipment", "items", "nature", "search", "inventory");
            // leftTab 1..6 maps to construct..inventory, so leftTab 5 sets only
            // #is_left_tab_search, and leftTab 0 leaves every flag false.
            for (int i = 0; i < tabs.size(); i++) this.globals.put("#is_left_tab_" + tabs.get(i), new JsonPrimitive(state.leftTab == i + 1));
            // A category tab is shown only when its count is positive; for example, counts [0, 3,
            // 1, 0] show the equipment and items tabs.
            for (int i = 0; i < 4; i++) this.globals.put("#" + List.of("construction", "equipment", "items", "nature").get(i) + "_tab_visible", new JsonPrimitive(state.categoryCounts.get(i) > 0));
            this.globals.put("#close_button_visible", new JsonPrimitive(true));
        }

        /**
         * Only recipe_book is windowed, and only when a windows map was supplied; a key missing
         * from that map gets Window(0, 1), and every other case returns null.
         */
        @Override public UiBindings.Window window(final String key, final String collection, final UiBindings.Scope parent) {
            return this.windows != null && collection.equals("recipe_book") ? this.windows.getOrDefault(key, new UiBindings.Window(0, 1)) : null;
        }
        @Override public String defaultCollection() { return "inventory_items"; }

        /**
         * Both selection flags carry the same value: true for every scope under DRAWN_SELECTION,
         * otherwise true only where the scope's collection and index match the selection.
         */
        @Override public Map<String,JsonElement> variables(final UiBindings.Scope scope) {
            final Map<String,JsonElement> values = new HashMap<>(super.variables(scope));
            if (scope != null) {
                values.put("#is_recipe_selected_slot", new JsonPrimitive(this.state.selectedIndex == DRAWN_SELECTION
                        || this.state.selectedCollection.equals(scope.collection()) && this.state.selectedIndex == scope.index()));
                values.put("#is_creative_selected_slot", values.get("#is_recipe_selected_slot"));
                // Armor slots show their empty placeholder when the stack count from the base
                // variables is 0.
                if (scope.collection().equals("armor_items")) values.put("#empty_armor_image_visible", new JsonPrimitive(values.get("#inventory_stack_count").getAsInt() == 0));
            }
            return values;
        }

        @Override public void decorate(final JsonObject node, final JsonObject control,
                                       final Map<String,JsonElement> resolved, final UiBindings.Scope scope) {
            super.decorate(node, control, resolved, scope);
            // Nodes for slot 0, the crafting output, collect their non-ignored output button
            // mappings, appending to any existing inventory_actions; the array is written only
            // when something was collected.
            if (node.has("inventory_slot") && node.get("inventory_slot").getAsInt() == 0 && node.has("button_mappings")) {
                // Crafting output button mappings are exposed as inventory actions.
                final JsonArray outputActions = node.has("inventory_actions") ? node.getAsJsonArray("inventory_actions") : new JsonArray();
                for (final JsonElement value : node.getAsJsonArray("button_mappings")) {
                    final JsonObject mapping = value.getAsJsonObject();
                    if (!UiExpression.truth(mapping.get("ignored")) && Set.of("button.crafting_output_primary", "button.crafting_output_secondary", "button.crafting_output_tertiary").contains(JsonUiProgram.string(mapping, "to_button_id"))) {
                        outputActions.add(mapping.deepCopy());
                    }
                }
                if (!outputActions.isEmpty()) node.add("inventory_actions", outputActions);
            }
            // Under DRAWN_SELECTION, the node is marked visible only when its control's visibility
            // is bound to a selection flag.
            if (scope != null && this.state.selectedIndex == DRAWN_SELECTION && selectionBound(control, resolved)) node.addProperty("selected_cell_visible", true);
            if (scope != null && scope.collection().equals("recipe_book")) {
                // Looks up the cell by scope index, which relies on recipe_book rows being in
                // state.cells order.
                node.addProperty("recipe_id", this.state.cells.get(scope.index()).id);
                final JsonArray actions = new JsonArray();
                if (node.has("button_mappings")) for (final JsonElement value : node.getAsJsonArray("button_mappings")) {
                    final JsonObject mapping = value.getAsJsonObject();
                    if (!UiExpression.truth(mapping.get("ignored")) && RECIPE_ACTIONS.contains(JsonUiProgram.string(mapping, "to_button_id"))) actions.add(mapping.deepCopy());
                }
                if (!actions.isEmpty()) node.add("recipe_actions", actions);
            }
        }

        /**
         * Scans the control's bindings for one that overrides #visible. A binding_name starting
         * with $ is replaced by its resolved string value when that value is a primitive. For
         * example, "$flag" resolving to "#is_creative_selected_slot" returns true.
         */
        private static boolean selectionBound(final JsonObject control, final Map<String,JsonElement> resolved) {
            if (!(control.get("bindings") instanceof JsonArray bindings)) return false;
            for (final JsonElement value : bindings) {
                if (!(value instanceof JsonObject binding) || !"#visible".equals(JsonUiProgram.string(binding, "binding_name_override"))) continue;
                String name = JsonUiProgram.string(binding, "binding_name");
                if (name.startsWith("$") && resolved.get(name) instanceof JsonPrimitive variable) name = variable.getAsString();
                if (SELECTION_FLAGS.contains(name)) return true;
            }
            return false;
        }
    }
}
