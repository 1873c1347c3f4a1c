/*
 * Resolves a furnace, blast furnace or smoker menu into a JSON scene. resolve checks that the
 * menu's family matches this instance's family. It then builds a Controller from the menu view and
 * adds the shared retained bindings, the bundle tooltip and the selected item to it. Finally it
 * asks the JsonUiProgram to resolve the family's host screen, and throws if the root is missing or
 * any template is missing. The Controller turns the slots, progress and recipe book into globals
 * and a recipe_book collection, and its decorate marks recipe cells with recipe_id and
 * recipe_actions. actionScope later walks such a scene and groups those actions by recipe id,
 * checking each id against the book's catalog.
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

/**
 * Resolves the authored furnace, blast furnace or smoker scene with its recipe book. An instance
 * from forContext is pinned to one family and keeps its retained bindings across resolves.
 */
public final class CookingUi {

    /**
     * Slots 0 ingredient, 1 fuel, 2 output; the inventory and hotbar follow.
     */
    public static final int CONTAINER_SLOTS = 3;
    /**
     * Only mappings whose to_button_id is one of these three become recipe_actions in decorate;
     * any other button mapping on a recipe cell is left out.
     */
    private static final Set<String> RECIPE_ACTIONS = Set.of("button.recipe_select", "button.recipe_secondary", "button.recipe_tertiary");

    private final JsonUiProgram program;
    private final Family family;
    private final String title;
    /**
     * Shared by every instance derived through withTitle, so state the program keeps here carries
     * over between resolves and titles.
     */
    private final UiRetainedBindings retained;

    private CookingUi(final JsonUiProgram program, final Family family, final String title, final UiRetainedBindings retained) {
        this.program = Objects.requireNonNull(program);
        this.family = Objects.requireNonNull(family);
        // A null title makes resolve fall back to menu.title.
        this.title = title;
        // Stored as given, not copied: withTitle passes this same object on, so all derived
        // instances use one set of retained bindings.
        this.retained = retained;
    }

    public static CookingUi forContext(final JsonUiProgram program, final Family family) {
        // Starts with no title and a fresh UiRetainedBindings; this and withTitle are the only
        // ways to get an instance, since the constructor is private.
        return new CookingUi(program, family, null, new UiRetainedBindings());
    }

    /**
     * The same program, family and retained bindings under another title.
     */
    public CookingUi withTitle(final String title) {
        return new CookingUi(this.program, this.family, title, this.retained);
    }

    public JsonObject help(final int topic) {
        // Always the non-creative help, since creative is passed as false; the result is null when
        // the program defines or resolves no how_to_play screen.
        return HelpUi.resolve(this.program, false, topic);
    }

    /**
     * {format: 1, menu_id, root, missing_templates: []}. Throws when the menu is of another family
     * or the scene does not resolve completely.
     */
    public JsonObject resolve(final MenuView menu, final BundleTooltipUi.View tooltip, final QuantitySelection quantity,
                              final ContainerUi.SelectedItem selected) {
        // The host screen resolved below comes from menu.family, so this check keeps each resolve
        // on the family this instance was created for.
        if (menu.family != this.family) throw new IllegalArgumentException("Cooking program belongs to another family");
        final Controller controller = new Controller(menu, this.title == null ? menu.title : this.title, quantity);
        // Each call in the chain returns the controller, so all three are set before the program
        // reads any binding; the empty bundle text is the program's own translation of
        // item.bundle.empty.description.
        controller.retain(this.retained).bundle(tooltip, this.program.translate("item.bundle.empty.description")).selectedItem(selected);
        // For example, FURNACE resolves furnace.furnace_screen.
        final JsonUiProgram.Resolution resolved = this.program.resolve(menu.family.host, controller);
        // Unlike HudFactoryUi, which returns null, an incomplete cooking scene is an error.
        if (resolved.root() == null || !resolved.missingTemplates().isEmpty()) throw new IllegalArgumentException("Incomplete authored cooking scene");
        final JsonObject scene = new JsonObject();
        scene.addProperty("format", 1);
        scene.addProperty("menu_id", menu.menuId);
        scene.add("root", resolved.root());
        // Always empty, because any missing template already threw above.
        scene.add("missing_templates", new JsonArray());
        return scene;
    }

    /**
     * The recipe actions a scene offers, by recipe id. Every recipe node must name a recipe of the
     * book's catalog.
     */
    public static RecipeActionScope actionScope(final JsonObject scene, final Book book) {
        final Set<Integer> catalog = new HashSet<>();
        book.catalog.forEach(recipe -> catalog.add(recipe.id));
        final Map<Integer, Set<String>> actions = new HashMap<>();
        actions(scene.getAsJsonObject("root"), catalog, actions);
        final Map<Integer, Set<String>> result = new HashMap<>();
        // Copies each button set so the returned scope cannot be changed; a recipe id gets an
        // entry only if some node carried recipe_actions for it.
        actions.forEach((id, buttons) -> result.put(id, Set.copyOf(buttons)));
        return new RecipeActionScope(Map.copyOf(result));
    }

    /**
     * Depth-first walk from the given node through its children.
     */
    private static void actions(final JsonObject node, final Set<Integer> catalog, final Map<Integer, Set<String>> actions) {
        // A node naming any recipe_id outside the book's catalog aborts the whole scan.
        if (node.has("recipe_id") && !catalog.contains(node.get("recipe_id").getAsInt())) {
            throw new IllegalArgumentException("Unknown cooking recipe");
        }
        if (node.has("recipe_actions")) {
            // Several nodes with the same recipe id add to one set, so a button id listed twice
            // appears once.
            final Set<String> buttons = actions.computeIfAbsent(node.get("recipe_id").getAsInt(), ignored -> new HashSet<>());
            node.getAsJsonArray("recipe_actions").forEach(action -> buttons.add(action.getAsJsonObject().get("to_button_id").getAsString()));
        }
        if (node.has("children")) node.getAsJsonArray("children").forEach(child -> actions(child.getAsJsonObject(), catalog, actions));
    }

    public enum Family {
        FURNACE("furnace.furnace_screen"), BLAST_FURNACE("blast_furnace.blast_furnace_screen"), SMOKER("smoker.smoker_screen");

        /**
         * The screen that resolve asks the program for.
         */
        private final String host;

        Family(final String host) {
            this.host = host;
        }
    }

    /**
     * The picked source cell: its collection and row, or "" and -1 for none.
     */
    public record Selection(String collection, int index) {

        public Selection {
            // Only -1 is accepted below zero, as the "none" marker.
            Objects.requireNonNull(collection);
            if (index < -1) throw new IllegalArgumentException("Invalid cooking selection");
        }
    }

    /**
     * The burning fuel and the cooking item, in ticks done of ticks in all.
     */
    public record Progress(int litTime, int litDuration, int cookTime, int cookDuration) {

        public Progress {
            // Ticks done may exceed ticks in all; the Controller clamps the ratio with Math.min.
            if (litTime < 0 || litDuration < 0 || cookTime < 0 || cookDuration < 0) throw new IllegalArgumentException("Invalid cooking progress");
        }
    }

    /**
     * One recipe of the book. evaluation is the cell background: 0 craftable, 1 craftable with
     * other fuel, 2 missing ingredients, 3 not shown while filtering.
     */
    public record Recipe(int id, int uniqueId, int priority, boolean unlocked, String outputName, int evaluation,
                         Map<String, JsonElement> presentation) {

        public Recipe {
            Objects.requireNonNull(outputName);
            if (evaluation < 0 || evaluation > 3) throw new IllegalArgumentException("Invalid cooking recipe");
            // Copied through ContainerUi.copy, which the Controller then takes as the base values
            // of the recipe's row.
            presentation = ContainerUi.copy(presentation);
        }
    }

    /**
     * The recipe book: layout 0..3 (0 follows the default), whether the server forces the recipe
     * book layout, left tab 0..3 (all, food, items, blocks), the filter, the count per tab, the
     * tab label, search text, picked source, the catalog and the ids it shows, in order.
     */
    public record Book(int layout, boolean forcedRecipeBookLayout, int tab, boolean filtering, int foodCount, int itemCount,
                       int blockCount, String tabLabel, String searchText, Selection selection, List<Recipe> catalog,
                       List<Integer> visibleRecipes) {

        public Book {
            if (layout < 0 || layout > 3 || tab < 0 || tab > 3 || foodCount < 0 || itemCount < 0 || blockCount < 0) {
                throw new IllegalArgumentException("Invalid cooking recipe book");
            }
            Objects.requireNonNull(tabLabel);
            Objects.requireNonNull(searchText);
            Objects.requireNonNull(selection);
            catalog = List.copyOf(catalog);
            visibleRecipes = List.copyOf(visibleRecipes);
            final Set<Integer> ids = new HashSet<>();
            // Ids must be unique, because the Controller and actionScope look recipes up by id.
            for (final Recipe recipe : catalog) if (!ids.add(recipe.id)) throw new IllegalArgumentException("Duplicate cooking recipe");
            // visibleRecipes may repeat an id; each occurrence becomes its own row.
            if (!ids.containsAll(visibleRecipes)) throw new IllegalArgumentException("Unknown visible cooking recipe");
        }

        /**
         * 1 inventory only, 2 with the recipe book; a forced book layout is always 2, and 0 and 3
         * fall back to 2.
         */
        public int effectiveLayout() {
            // Layout 1 not forced gives 1; layout 1 forced gives 2; layouts 0, 2 and 3 give 2
            // either way.
            return this.forcedRecipeBookLayout || this.layout != 1 ? 2 : 1;
        }
    }

    /**
     * A held quantity being picked from a slot, or inactive (slot -1).
     */
    public record QuantitySelection(int slot, int quantity) {

        public static QuantitySelection inactive() {
            // Slot -1 hides the quantity box and empties its text in the Controller.
            return new QuantitySelection(-1, 0);
        }
    }

    /**
     * Recipe id to the button ids its cells map, as collected by actionScope.
     */
    public record RecipeActionScope(Map<Integer, Set<String>> actions) {
    }

    /**
     * 3 container slots, 27 inventory and 9 hotbar slots, each javaSlot 0..38 once.
     */
    public record MenuView(int menuId, Family family, String title, List<ContainerUi.Slot> slots, Map<String, JsonElement> cursor,
                           Progress progress, Book book) {

        public MenuView {
            // 39 slots in all: 3 container, 27 inventory and 9 hotbar.
            if (menuId < 0 || family == null || title == null || progress == null || book == null || slots.size() != CONTAINER_SLOTS + 36) {
                throw new IllegalArgumentException("Invalid cooking menu");
            }
            slots = List.copyOf(slots);
            cursor = ContainerUi.copy(cursor);
            final Set<Integer> ids = new HashSet<>();
            for (final ContainerUi.Slot slot : slots) {
                // Together with the size check, this requires 39 distinct javaSlot values, none 39
                // or above.
                if (slot.javaSlot() >= CONTAINER_SLOTS + 36 || !ids.add(slot.javaSlot())) throw new IllegalArgumentException("Invalid cooking slot");
            }
        }
    }

    /**
     * Builds every global and the recipe_book collection once in its constructor; decorate then
     * runs per node while the program resolves.
     */
    private static final class Controller extends ContainerUi.Controller {

        private final Book book;
        private final List<Recipe> visible = new ArrayList<>();

        private Controller(final MenuView menu, final String title, final QuantitySelection quantity) {
            super(CONTAINER_SLOTS, menu.slots, menu.cursor, new ContainerUi.Title(title, false), true);
            this.book = menu.book;
            // Each container slot gets its own collection by slot index; only the fuel slot names
            // an extra key, #empty_fuel_image_visible.
            this.registerSingleton("furnace_ingredient_items", 0, "");
            this.registerSingleton("furnace_fuel_items", 1, "#empty_fuel_image_visible");
            this.registerSingleton("furnace_output_items", 2, "");
            final Progress progress = menu.progress;
            // Clip ratios: 1 hides the flame or arrow, 0 shows all of it.
            this.globals.put("#furnace_flame_ratio", new JsonPrimitive(progress.litDuration == 0 ? 1.0F
                : 1.0F - Math.min(1.0F, (float) progress.litTime / progress.litDuration)));
            // Example: cookTime 50 of cookDuration 200 gives 1 - 0.25 = 0.75; a zero duration
            // gives 1, which hides the arrow; a time past the duration clamps to 0.
            this.globals.put("#furnace_arrow_ratio", new JsonPrimitive(progress.cookDuration == 0 ? 1.0F
                : 1.0F - Math.min(1.0F, (float) progress.cookTime / progress.cookDuration)));
            final Map<Integer, Recipe> catalog = new HashMap<>();
            // Unique ids are guaranteed by Book, so no entry is overwritten.
            this.book.catalog.forEach(recipe -> catalog.put(recipe.id, recipe));
            final List<Map<String, JsonElement>> rows = new ArrayList<>();
            // Rows follow visibleRecipes order, and #collection_index is the row position, not the
            // recipe id.
            for (final int id : this.book.visibleRecipes) {
                final Recipe recipe = catalog.get(id);
                final Map<String, JsonElement> values = new HashMap<>(recipe.presentation);
                final JsonObject reference = new JsonObject();
                reference.addProperty("recipe_id", recipe.id);
                values.put("#item_renderer_data", reference);
                values.put("#container_item_background", new JsonPrimitive(recipe.evaluation));
                values.put("#collection_index", new JsonPrimitive(rows.size()));
                // A row is selected when the picked source is recipe_book and its index equals
                // this row's position.
                values.put("#is_recipe_selected_slot", new JsonPrimitive(
                    this.book.selection.collection().equals("recipe_book") && this.book.selection.index() == rows.size()));
                rows.add(values);
                // Kept parallel to rows, so decorate can map a scope index back to its recipe.
                this.visible.add(recipe);
            }
            this.collections.put("recipe_book", new UiBindings.Collection(rows, Map.of(
                "#collection_total_items", new JsonPrimitive(rows.size()), "#recipe_book_total_items", new JsonPrimitive(rows.size()))));
            // The total is also published as a global, so bindings outside the collection can read
            // it.
            this.globals.put("#recipe_book_total_items", new JsonPrimitive(rows.size()));
            this.globals.put("#tab_label_text", new JsonPrimitive(this.book.tabLabel));
            this.globals.put("#text_box_item_name", new JsonPrimitive(this.book.searchText));
            this.globals.put("#filtering_enabled", new JsonPrimitive(this.book.filtering));
            // effectiveLayout is always 1 or 2, so exactly one of these two flags is true.
            this.globals.put("#is_recipe_book_layout", new JsonPrimitive(this.book.effectiveLayout() == 2));
            this.globals.put("#is_survival_layout", new JsonPrimitive(this.book.effectiveLayout() == 1));
            // A forced layout hides the toggle.
            this.globals.put("#is_layout_toggle_visible", new JsonPrimitive(!this.book.forcedRecipeBookLayout));
            final List<String> tabs = List.of("all", "food", "items", "blocks");
            // Book limits tab to 0..3, so exactly one of the four flags is true.
            for (int tab = 0; tab < tabs.size(); tab++) this.globals.put("#is_left_tab_" + tabs.get(tab), new JsonPrimitive(this.book.tab == tab));
            // The all tab has no visibility flag; the other three show only when their count is
            // above zero.
            this.globals.put("#food_tab_visible", new JsonPrimitive(this.book.foodCount > 0));
            this.globals.put("#items_tab_visible", new JsonPrimitive(this.book.itemCount > 0));
            this.globals.put("#blocks_tab_visible", new JsonPrimitive(this.book.blockCount > 0));
            this.globals.put("#quantity_selection_visible", new JsonPrimitive(quantity.slot() >= 0));
            // An inactive selection gives empty text rather than "0".
            this.globals.put("#quantity_selection_text", new JsonPrimitive(quantity.slot() >= 0 ? Integer.toString(quantity.quantity()) : ""));
        }

        @Override
        public String defaultCollection() {
            return "inventory_items";
        }

        /**
         * Recipe cells carry their recipe_id and the recipe book mappings of the cell as
         * recipe_actions.
         */
        @Override
        public void decorate(final JsonObject node, final JsonObject control, final Map<String, JsonElement> resolved,
                             final UiBindings.Scope scope) {
            // The base decoration comes first; only nodes inside the recipe_book collection get
            // more.
            super.decorate(node, control, resolved, scope);
            if (scope == null || !scope.collection().equals("recipe_book")) return;
            // scope.index is the row position, which indexes visible in the same order.
            node.addProperty("recipe_id", this.visible.get(scope.index()).id);
            final JsonArray actions = new JsonArray();
            if (node.has("button_mappings")) for (final JsonElement value : node.getAsJsonArray("button_mappings")) {
                final JsonObject mapping = value.getAsJsonObject();
                // Skips mappings whose ignored value is true and keeps only the three recipe
                // buttons; each kept mapping is deep-copied, so it does not share JSON with the
                // node's button_mappings.
                if (!UiExpression.truth(mapping.get("ignored")) && RECIPE_ACTIONS.contains(JsonUiProgram.string(mapping, "to_button_id"))) actions.add(mapping.deepCopy());
            }
            // With no matching mapping the node gets no recipe_actions, so actionScope adds
            // nothing from it.
            if (!actions.isEmpty()) node.add("recipe_actions", actions);
        }
    }
}
