/*
 * Turns a list of laid-out UI draws into hit-test regions for a native container screen and
 * answers pointer queries against them. The constructor analyzes each drawn node into a
 * NodeControl. Along the way it validates the node's button, recipe and slot mappings and throws
 * IllegalArgumentException on anything unsupported. It keeps only enabled, visible controls as
 * regions, ordered front to back. Every query method walks those regions and answers from the
 * first one containing the point, so the topmost region decides even when it lacks the asked
 * input. A previous instance can be passed in so its per-node analysis is reused when its context
 * matches, and requireComplete or requireAuthoredCoverage then check that drawn controls reach the
 * needed slots.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiInput;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiLayout;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiPresentation;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.draberia.viabedrock.api.model.NativeCookingAction;

/**
 * All state is filled in by the constructor and its private helpers; the query methods afterwards
 * only read it.
 */
final class NativeContainerGeometry {

    /**
     * Targets that validateActions accepts on any button of a player inventory, on top of the
     * per-node ones.
     */
    static final Set<String> PLAYER_FALLBACK_ACTIONS = Set.of(
            "button.container_reset_held",
            "button.destroy_selection"
    );
    /**
     * Extra targets accepted on recipe buttons of a player inventory; cooking screens accept only
     * the two drop actions from this group.
     */
    static final Set<String> RECIPE_AUXILIARY_ACTIONS = Set.of(
            "button.drop_one",
            "button.drop_all",
            "button.shape_drawing"
    );
    /**
     * The only keys a recipe_actions mapping object may carry; recipe throws on any other key.
     */
    private static final Set<String> RECIPE_MAPPING_FIELDS = Set.of(
            "from_button_id", "to_button_id", "mapping_type", "ignored", "consume_event"
    );

    /**
     * Clear buttons found inside cooking search editors, held by node identity rather than equals.
     * It must be filled before analyze runs, because analyze reads it.
     */
    private final Set<NativeUiScene.Node> searchClear = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<ControlRegion> controls;
    private final List<NativeUiPresentation.Draw> draws;
    /**
     * Slots owned by any control node, including disabled, transparent or zero-sized ones, so
     * coverage checks count slots that cannot currently be hit.
     */
    private final Set<Integer> registered = new HashSet<>();
    /**
     * Union of all global input targets on cooking screens; validateActions rejects pointer
     * mappings whose source is in this set.
     */
    private final Set<Integer> reinjected = new HashSet<>();
    /**
     * Global targets per node by identity, handed to the next instance so each node is parsed only
     * once.
     */
    private final Map<NativeUiScene.Node, Set<Integer>> globalTargets = new IdentityHashMap<>();
    /**
     * Per-node analysis caches, kept apart by enabled state because analyze skips action
     * validation and recipe authority checks for disabled nodes.
     */
    private final Map<NativeUiScene.Node, NodeControl> enabledControls = new IdentityHashMap<>();
    private final Map<NativeUiScene.Node, NodeControl> disabledControls = new IdentityHashMap<>();
    private final int slotCount;
    private final Map<Integer, Set<String>> recipeActions;
    private final boolean cooking;
    private final boolean player;
    private final boolean helpButton;
    private final Set<String> commands;
    /**
     * Set when any drawn node, visible or not, is a mapped cooking navigation node.
     */
    private boolean navigation;

    NativeContainerGeometry(final List<NativeUiPresentation.Draw> draws, final int slotCount) {
        this(draws, slotCount, Map.of());
    }

    NativeContainerGeometry(final List<NativeUiPresentation.Draw> draws, final int slotCount, final Map<Integer, Set<String>> recipeActions) {
        this(draws, slotCount, recipeActions, false);
    }

    NativeContainerGeometry(final List<NativeUiPresentation.Draw> draws, final int slotCount, final Map<Integer, Set<String>> recipeActions, final boolean cooking) {
        this(draws, slotCount, recipeActions, cooking, false);
    }

    NativeContainerGeometry(final List<NativeUiPresentation.Draw> draws, final int slotCount, final Map<Integer, Set<String>> recipeActions, final boolean cooking, final boolean player) {
        // helpButton defaults to true for cooking or player screens.
        this(draws, slotCount, recipeActions, cooking, player, cooking || player);
    }

    NativeContainerGeometry(final List<NativeUiPresentation.Draw> draws, final int slotCount, final Map<Integer, Set<String>> recipeActions, final boolean cooking, final boolean player, final boolean helpButton) {
        this(draws, slotCount, recipeActions, cooking, player, helpButton, Set.of());
    }

    NativeContainerGeometry(final List<NativeUiPresentation.Draw> draws, final int slotCount, final Map<Integer, Set<String>> recipeActions, final boolean cooking, final boolean player, final boolean helpButton, final Set<String> commands) {
        this(draws, slotCount, recipeActions, cooking, player, helpButton, commands, null);
    }

    /**
     * previous may be null; when given, it supplies global targets and, if sameContext holds,
     * cached NodeControls.
     */
    NativeContainerGeometry(final List<NativeUiPresentation.Draw> draws, final int slotCount, final Map<Integer, Set<String>> recipeActions, final boolean cooking, final boolean player, final boolean helpButton, final Set<String> commands, final NativeContainerGeometry previous) {
        this.draws = List.copyOf(draws);
        this.slotCount = slotCount;
        this.recipeActions = recipeActions;
        this.cooking = cooking;
        this.player = player;
        this.helpButton = helpButton;
        this.commands = commands;
        // Search clear buttons are gathered first because analyze and sameContext both read
        // searchClear.
        if (cooking) {
            for (final NativeUiPresentation.Draw draw : draws) {
                if (cookingSearchEditor(draw.box().node())) {
                    this.collectSearchClear(draw.box().node());
                }
            }
        }
        // Global targets come from previous by node identity when it has them, otherwise they are
        // parsed. reinjected must be complete before any node is analyzed or compared in
        // sameContext.
        if (cooking) {
            for (final NativeUiPresentation.Draw draw : draws) {
                final NativeUiScene.Node node = draw.box().node();
                Set<Integer> targets = previous != null ? previous.globalTargets.get(node) : null;
                if (targets == null) targets = globalTargets(node);
                this.globalTargets.put(node, targets);
                this.reinjected.addAll(targets);
            }
        }
        // A cached NodeControl depends on every value sameContext compares, so the previous ones
        // are borrowed only when all of them match; otherwise each node is analyzed afresh.
        final boolean reuse = previous != null && this.sameContext(previous);
        final List<ControlRegion> regions = new ArrayList<>();
        for (final NativeUiPresentation.Draw draw : draws) {
            final NativeUiLayout.Box box = draw.box();
            final NativeUiScene.Node node = box.node();
            // A node drawn twice with the same enabled state is analyzed once and shares one
            // NodeControl.
            final Map<NativeUiScene.Node, NodeControl> cache = draw.enabled() ? this.enabledControls : this.disabledControls;
            NodeControl control = cache.get(node);
            if (control == null) {
                if (reuse) {
                    control = (draw.enabled() ? previous.enabledControls : previous.disabledControls).get(node);
                }
                if (control == null) {
                    control = analyze(node, draw.enabled());
                }
                cache.put(node, control);
            }
            // Navigation is recorded before the control check, so it counts even for nodes that
            // end up with no region.
            this.navigation |= control.navigation;
            if (!control.control) {
                continue;
            }
            // The slot is registered before the visibility check, so a hidden slot still satisfies
            // requireComplete.
            if (control.slot >= 0) {
                this.registered.add(control.slot);
            }
            // Regions are made only for enabled draws with positive alpha and a visible area, but
            // their hit area uses the full bounds and clip rather than the visible bounds.
            if (!draw.enabled()
                || draw.alpha() <= 0F
                || box.visibleBounds().width() <= 0F
                || box.visibleBounds().height() <= 0F
            ) {
                continue;
            }
            regions.add(new ControlRegion(control, box.bounds(), box.clip(), box.layer()));
        }
        // Later draws and higher layers are hit-tested first
        final ArrayList<ControlRegion> frontToBack = new ArrayList<>(regions.reversed());
        // Reversing first and then applying the stable List.sort makes later draws win ties. For
        // example, draws A, B and C on layers 1, 2 and 1 reverse to C, B, A and sort to B, C, A,
        // so C beats A on the same layer.
        frontToBack.sort(Comparator.<ControlRegion>comparingDouble(ControlRegion::layer).reversed());
        this.controls = List.copyOf(frontToBack);
    }

    /**
     * Collects the targets of global-scope mappings and hover bindings into an immutable set,
     * which is empty when there are none.
     */
    private static Set<Integer> globalTargets(final NativeUiScene.Node node) {
        final NativeUiInput input = NativeUiInput.parse(node.properties());
        final Set<Integer> targets = new HashSet<>();
        for (final NativeUiInput.Mapping mapping : input.mappings()) {
            if (mapping.scope() == NativeUiInput.Scope.GLOBAL) {
                targets.add(mapping.target());
            }
        }
        for (final NativeUiInput.HoverBinding mapping : input.hoverBindings()) {
            if (mapping.scope() == NativeUiInput.Scope.GLOBAL) {
                targets.add(mapping.target());
            }
        }
        return Set.copyOf(targets);
    }

    /**
     * Compares every value analyze depends on. The searchClear sets are identity-based, so they
     * compare equal only when they hold the very same node objects.
     */
    private boolean sameContext(final NativeContainerGeometry previous) {
        return this.slotCount == previous.slotCount
            && this.cooking == previous.cooking
            && this.player == previous.player
            && this.helpButton == previous.helpButton
            && this.commands.equals(previous.commands)
            && this.recipeActions.equals(previous.recipeActions)
            && this.reinjected.equals(previous.reinjected)
            && this.searchClear.equals(previous.searchClear);
    }

    /**
     * Builds the control description for one node. Recipe parsing and action validation run before
     * the conflict checks, so a malformed node throws from whichever check sees it first. Disabled
     * nodes skip validateActions and the recipe authority check.
     */
    private NodeControl analyze(final NativeUiScene.Node node, final boolean enabled) {
        final RecipeControl recipe = recipe(node, enabled, this.recipeActions);
        final NativeCookingPreferenceControl preference = this.cooking ? NativeCookingPreferenceControl.parse(node) : null;
        final boolean navigation = this.cooking && NativeCookingNavigation.mapped(node);
        final boolean searchClear = this.searchClear.contains(node);
        if (enabled) validateActions(node, recipe, this.cooking, this.reinjected, this.player, searchClear, this.helpButton, this.commands);
        final boolean mappedSlot = node.has("inventory_actions") && node.has("inventory_slot");
        // Help inputs are looked up only on player, cooking or help-button screens; otherwise help
        // stays empty.
        final Set<String> help = !this.player && !this.cooking && !this.helpButton ? Set.<String>of() : helpInputs(node);
        final Map<String, String> commandInputs = commandInputs(node, this.commands);
        // A node counts as a command when it has help or command inputs, or when it is a button
        // that closes the screen through inventory_command or help_close.
        final boolean command = !help.isEmpty()
            || !commandInputs.isEmpty()
            || node.type().equals("button")
                && (node.string("inventory_command", "").equals("close") || node.flag("help_close", false));
        // A node may own at most one of slot, recipe and navigation, since each hit returns only
        // one meaning.
        if (mappedSlot && recipe != null) {
            throw new IllegalArgumentException("Recipe control cannot also own an inventory slot");
        }
        if (navigation && (mappedSlot || recipe != null)) {
            throw new IllegalArgumentException("Native navigation cannot also own an inventory or recipe action");
        }
        final Set<String> clearInputs = searchClear ? searchClearInputs(node) : Set.of();
        // A node with no slot, command, recipe, preference, navigation or clear input becomes a
        // non-control that the constructor skips; navigation is necessarily false here.
        if (!mappedSlot && !command && recipe == null && preference == null && !navigation && clearInputs.isEmpty()) {
            return new NodeControl(false, navigation, -1, Set.of(), Set.of(), Map.of(), -1, "", Set.of(), null, null);
        }
        // inventory_slot must lie in 0..slotCount-1, so with slotCount 9 a slot of 9 throws.
        final int slot = mappedSlot ? node.get("inventory_slot").getAsInt() : -1;
        if (mappedSlot && (slot < 0 || slot >= this.slotCount)) {
            throw new IllegalArgumentException("Invalid native inventory slot");
        }
        return new NodeControl(
            true, navigation, slot, closeInputs(node), help, commandInputs, commandIndex(node), commandCollection(node), clearInputs, recipe, preference
        );
    }

    /**
     * Tells whether the new draws would give the same regions. Boxes must be the identical objects
     * in the same order, and enabled states must be equal. Alpha only has to stay on the same side
     * of zero, so a change from 0.5 to 1.0 keeps this instance usable.
     */
    boolean reusableFor(final List<NativeUiPresentation.Draw> draws) {
        if (this.draws.size() != draws.size()) return false;
        for (int index = 0; index < draws.size(); index++) {
            final NativeUiPresentation.Draw previous = this.draws.get(index);
            final NativeUiPresentation.Draw current = draws.get(index);
            if (previous.box() != current.box()
                || previous.enabled() != current.enabled()
                || (previous.alpha() > 0F) != (current.alpha() > 0F)
            ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Recognizes an edit box used as the cooking search field. It needs input mappings and no
     * wildcard option, and it comes in two authored forms.
     */
    static boolean cookingSearchEditor(final NativeUiScene.Node node) {
        if (!node.type().equals("edit_box")) return false;
        final NativeUiInput input = NativeUiInput.parse(node.properties());
        if (input.mappings().isEmpty() || input.options().wildcard()) return false;
        // In the item_name form, every mapping must target search_bar_selected.
        if (node.string("text_box_name", "").equals("item_name")) {
            return input.mappings().stream().allMatch(mapping -> mapping.target() == NativeUiInput.symbol("button.search_bar_selected"));
        }
        // In the other form, text_box_name must be #text_box_name and property_bag must have
        // #property_field set to the string #item_name.
        final JsonElement bag = node.get("property_bag");
        if (!node.string("text_box_name", "").equals("#text_box_name")
            || bag == null
            || !bag.isJsonObject()
            || !bag.getAsJsonObject().has("#property_field")
            || !bag.getAsJsonObject().get("#property_field").equals(new JsonPrimitive("#item_name"))
        ) {
            return false;
        }
        final Set<Integer> targets = Set.of(
            NativeUiInput.symbol("button.search_bar_selected"),
            NativeUiInput.symbol("button.search_bar_deselected"),
            NativeUiInput.symbol("button.search_bar_clear")
        );
        // Every mapping must target one of the three search bar actions, and at least one must
        // select with handleSelect set. Every hover binding must target search_bar_hovered, which
        // holds when there are none.
        return input.mappings().stream().allMatch(mapping -> targets.contains(mapping.target()))
            && input.mappings().stream().anyMatch(mapping -> mapping.target() == NativeUiInput.symbol("button.search_bar_selected") && mapping.handleSelect())
            && input.hoverBindings().stream().allMatch(mapping -> mapping.target() == NativeUiInput.symbol("button.search_bar_hovered"));
    }

    /**
     * Walks all descendants depth-first, not just direct children, and adds any button mapped to
     * text_edit_box_clear; the walk also continues below matching buttons.
     */
    private void collectSearchClear(final NativeUiScene.Node node) {
        for (final NativeUiScene.Node child : node.children()) {
            if (child.type().equals("button")
                && NativeUiInput.parse(child.properties()).mappings().stream().anyMatch(mapping ->
                    mapping.target() == NativeUiInput.symbol("button.text_edit_box_clear")
                )
            ) {
                this.searchClear.add(child);
            }
            this.collectSearchClear(child);
        }
    }

    /**
     * Returns the source inputs of active pressed mappings to text_edit_box_clear; a missing
     * from_button_id yields an empty string, which is dropped.
     */
    private static Set<String> searchClearInputs(final NativeUiScene.Node node) {
        final Set<String> inputs = new HashSet<>();
        for (final JsonElement value : node.properties().getAsJsonArray("button_mappings")) {
            final JsonObject mapping = value.getAsJsonObject();
            if (NativeUiScene.string(mapping, "to_button_id", "").equals("button.text_edit_box_clear")
                && NativeUiScene.string(mapping, "mapping_type", "").equals("pressed")
                && (!mapping.has("ignored") || !mapping.get("ignored").getAsBoolean())
            ) {
                inputs.add(NativeUiScene.string(mapping, "from_button_id", ""));
            }
        }
        inputs.remove("");
        return Set.copyOf(inputs);
    }

    /**
     * Membership is by node identity.
     */
    boolean clearsSearch(final NativeUiScene.Node node) {
        return this.searchClear.contains(node);
    }

    /**
     * Only the topmost region under the point is consulted; if it lacks the input, false is
     * returned even when a region beneath would clear.
     */
    boolean clearsSearch(final double x, final double y, final String input) {
        for (final ControlRegion region : this.controls) {
            if (region.contains(x, y)) return region.searchClearInputs().contains(input);
        }
        return false;
    }

    /**
     * Only nodes marked as closing, through inventory_command close or help_close, and having
     * button_mappings get close inputs. Each input comes from an active pressed mapping to
     * menu_exit or try_menu_exit.
     */
    private static Set<String> closeInputs(final NativeUiScene.Node node) {
        if ((!node.string("inventory_command", "").equals("close") && !node.flag("help_close", false))
            || !node.has("button_mappings")
        ) {
            return Set.of();
        }
        final Set<String> inputs = new HashSet<>();
        for (final JsonElement element : node.properties().getAsJsonArray("button_mappings")) {
            final JsonObject mapping = element.getAsJsonObject();
            if ((mapping.has("ignored") && mapping.get("ignored").getAsBoolean())
                || !NativeUiScene.string(mapping, "mapping_type", "").equals("pressed")
                || !Set.of("button.menu_exit", "button.try_menu_exit").contains(NativeUiScene.string(mapping, "to_button_id", ""))
            ) {
                continue;
            }
            inputs.add(NativeUiScene.string(mapping, "from_button_id", ""));
        }
        inputs.remove("");
        return Set.copyOf(inputs);
    }

    /**
     * Maps each source input to its command target, for buttons and toggles only. When two active
     * pressed mappings share a source, the later one in the array wins.
     */
    private static Map<String, String> commandInputs(final NativeUiScene.Node node, final Set<String> commands) {
        if (commands.isEmpty()
            || !Set.of("button", "toggle").contains(node.type())
            || !node.has("button_mappings")
        ) {
            return Map.of();
        }
        final Map<String, String> inputs = new HashMap<>();
        for (final JsonElement value : node.properties().getAsJsonArray("button_mappings")) {
            final JsonObject mapping = value.getAsJsonObject();
            if (mapping.has("ignored") && mapping.get("ignored").getAsBoolean()) continue;
            final String target = NativeUiScene.string(mapping, "to_button_id", "");
            if (NativeUiScene.string(mapping, "mapping_type", "").equals("pressed") && commands.contains(target)) {
                inputs.put(NativeUiScene.string(mapping, "from_button_id", ""), target);
            }
        }
        inputs.remove("");
        return Map.copyOf(inputs);
    }

    /**
     * Returns null both when no region is hit and when the topmost region has no such input.
     */
    String command(final double x, final double y, final String input) {
        for (final ControlRegion region : this.controls) {
            if (region.contains(x, y)) return region.commandInputs().get(input);
        }
        return null;
    }

    /**
     * Gives -1 on a miss, when the topmost region lacks the input, or when its node has no
     * collection_index.
     */
    int commandIndex(final double x, final double y, final String input) {
        for (final ControlRegion region : this.controls) {
            if (region.contains(x, y)) return region.commandInputs().containsKey(input) ? region.commandIndex() : -1;
        }
        return -1;
    }

    /**
     * Gives an empty string on a miss or when the topmost region lacks the input.
     */
    String commandCollection(final double x, final double y, final String input) {
        for (final ControlRegion region : this.controls) {
            if (region.contains(x, y)) return region.commandInputs().containsKey(input) ? region.commandCollection() : "";
        }
        return "";
    }

    /**
     * Reads #collection_name from property_bag only when it is a JSON string; any other shape
     * gives an empty string.
     */
    private static String commandCollection(final NativeUiScene.Node node) {
        final JsonElement bag = node.get("property_bag");
        final JsonElement name = bag != null && bag.isJsonObject() ? bag.getAsJsonObject().get("#collection_name") : null;
        return name != null && name.isJsonPrimitive() && name.getAsJsonPrimitive().isString() ? name.getAsString() : "";
    }

    /**
     * intValueExact throws ArithmeticException for a fractional or out-of-int-range index such as
     * 1.5.
     */
    private static int commandIndex(final NativeUiScene.Node node) {
        return node.has("collection_index") ? node.get("collection_index").getAsBigDecimal().intValueExact() : -1;
    }

    /**
     * Collects the sources of active pressed mappings to button.help on buttons; empty sources are
     * dropped.
     */
    private static Set<String> helpInputs(final NativeUiScene.Node node) {
        if (!node.type().equals("button") || !node.has("button_mappings")) return Set.of();
        final Set<String> inputs = new HashSet<>();
        for (final JsonElement value : node.properties().getAsJsonArray("button_mappings")) {
            final JsonObject mapping = value.getAsJsonObject();
            if ((mapping.has("ignored") && mapping.get("ignored").getAsBoolean())
                || !NativeUiScene.string(mapping, "mapping_type", "").equals("pressed")
                || !NativeUiScene.string(mapping, "to_button_id", "").equals("button.help")
            ) {
                continue;
            }
            inputs.add(NativeUiScene.string(mapping, "from_button_id", ""));
        }
        inputs.remove("");
        return Set.copyOf(inputs);
    }

    /**
     * Returns null for nodes without recipe_actions. Otherwise the node must be a recipe_book
     * button with a recipe_id and no slot fields. Each active recipe mapping must be pressed and
     * event-consuming and must also appear in button_mappings. For enabled nodes, its target must
     * also be listed in authority under this recipe id.
     */
    private static RecipeControl recipe(final NativeUiScene.Node node, final boolean enabled, final Map<Integer, Set<String>> authority) {
        if (!node.has("recipe_actions")) return null;
        if (!node.type().equals("button")
            || !node.string("collection", "").equals("recipe_book")
            || !node.has("recipe_id")
            || node.has("inventory_slot")
            || node.has("inventory_actions")
        ) {
            throw new IllegalArgumentException("Recipe input has no distinct authored cell");
        }
        // intValueExact throws ArithmeticException if recipe_id is fractional or outside int
        // range.
        final int id = node.get("recipe_id").getAsBigDecimal().intValueExact();
        final Map<String, NativeCookingAction.Mode> inputs = new HashMap<>();
        for (final JsonElement value : node.properties().getAsJsonArray("recipe_actions")) {
            final JsonObject mapping = value.getAsJsonObject();
            // Here ignored must be a JSON boolean or the mapping throws; true skips the mapping.
            if (mapping.has("ignored")) {
                if (!mapping.get("ignored").isJsonPrimitive() || !mapping.get("ignored").getAsJsonPrimitive().isBoolean()) {
                    throw new IllegalArgumentException("Invalid native recipe mapping state");
                }
                if (mapping.get("ignored").getAsBoolean()) continue;
            }
            if (!RECIPE_MAPPING_FIELDS.containsAll(mapping.keySet())
                || !mappingString(mapping, "from_button_id")
                || !mappingString(mapping, "to_button_id")
                || !mappingString(mapping, "mapping_type")
                || mapping.has("consume_event")
                    && (!mapping.get("consume_event").isJsonPrimitive()
                        || !mapping.get("consume_event").getAsJsonPrimitive().isBoolean())
            ) {
                throw new IllegalArgumentException("Unsupported native recipe mapping attributes");
            }
            // The target must name some NativeCookingAction.Mode button; otherwise orElseThrow
            // throws NoSuchElementException instead of IllegalArgumentException.
            final NativeCookingAction.Mode mode = Arrays.stream(NativeCookingAction.Mode.values())
                .filter(candidate -> candidate.button().equals(NativeUiScene.string(mapping, "to_button_id", "")))
                .findFirst()
                .orElseThrow();
            final String source = NativeUiScene.string(mapping, "from_button_id", "");
            // A missing consume_event passes, and a present one must be true. A source that also
            // closes the screen is rejected, and the identical mapping object must occur in
            // button_mappings.
            if (source.isEmpty()
                || !NativeUiScene.string(mapping, "mapping_type", "").equals("pressed")
                || mapping.has("consume_event") && !mapping.get("consume_event").getAsBoolean()
                || enabled && !authority.getOrDefault(id, Set.of()).contains(mode.button())
                || closeInputs(node).contains(source)
                || !node.properties().getAsJsonArray("button_mappings").contains(mapping)
            ) {
                throw new IllegalArgumentException("Unsupported or unauthorized native recipe mapping");
            }
            // A source mapped twice to the same mode is accepted; a source mapped to two different
            // modes throws.
            final NativeCookingAction.Mode previous = inputs.putIfAbsent(source, mode);
            if (previous != null && previous != mode) {
                throw new IllegalArgumentException("Ambiguous native recipe input");
            }
        }
        // The recipe id must be nonnegative, and at least one source must be menu_select or
        // menu_secondary_select; a recipe driven only by other inputs is rejected.
        if (id < 0
            || inputs.keySet().stream().noneMatch(Set.of("button.menu_select", "button.menu_secondary_select")::contains)
        ) {
            throw new IllegalArgumentException("Native recipe has no supported pointer input");
        }
        return new RecipeControl(id, Map.copyOf(inputs));
    }

    /**
     * True only for a present JSON string value; JSON null or numbers fail.
     */
    private static boolean mappingString(final JsonObject mapping, final String key) {
        return mapping.has(key) && mapping.get(key).isJsonPrimitive() && mapping.get(key).getAsJsonPrimitive().isString();
    }

    /**
     * Builds the set of targets this button may map to on this screen, then throws if any active
     * mapping names something else. Nodes that are not buttons or have no button_mappings are not
     * checked.
     */
    private static void validateActions(
        final NativeUiScene.Node node,
        final RecipeControl recipe,
        final boolean cooking,
        final Set<Integer> reinjected,
        final boolean player,
        final boolean searchClear,
        final boolean help,
        final Set<String> commands
    ) {
        if (!node.type().equals("button") || !node.has("button_mappings")) return;
        final Set<String> supported = new HashSet<>(commands);
        if (help) supported.add("button.help");
        if (cooking && NativeCookingNavigation.mapped(node)) supported.addAll(NativeCookingNavigation.TARGETS);
        if (cooking) supported.addAll(Set.of("button.search_bar_clear", "button.help", "button.container_reset_held"));
        if (cooking) supported.addAll(NativeCookingNavigation.UNREGISTERED_TARGETS);
        if (cooking) supported.addAll(NativeCookingSourceInput.CONTROL_TARGETS);
        if (searchClear) supported.add("button.text_edit_box_clear");
        if (recipe != null) recipe.inputs().values().forEach(mode -> supported.add(mode.button()));
        // Slot hover is allowed for recipe buttons, and on player or cooking screens for nodes
        // with an inventory slot.
        if (recipe != null || ((player || cooking) && node.has("inventory_slot"))) {
            supported.add("button.container_slot_hovered");
        }
        if (recipe != null && player) supported.addAll(RECIPE_AUXILIARY_ACTIONS);
        if (recipe != null && cooking) supported.addAll(Set.of("button.drop_one", "button.drop_all"));
        if (player) supported.addAll(PLAYER_FALLBACK_ACTIONS);
        if (player || cooking) supported.addAll(NativeInventorySourceState.NAVIGATION_TARGETS);
        if (player && node.has("inventory_slot")) supported.add("button.container_auto_destroy");
        if (player) {
            supported.addAll(Set.of(
                "button.help",
                "button.search_bar_clear",
                "button.left_panel_tab_increment",
                "button.left_panel_tab_decrement",
                "button.hide_bundle_tooltip",
                "button.tapped_bundle_item_icon"
            ));
        }
        // Targets of the node's own inventory_actions are allowed; each entry must carry a
        // to_button_id string.
        if (node.has("inventory_actions")) {
            for (final JsonElement action : node.properties().getAsJsonArray("inventory_actions")) {
                supported.add(action.getAsJsonObject().get("to_button_id").getAsString());
            }
        }
        // Closing buttons may map to both exit actions that closeInputs recognizes.
        if (node.string("inventory_command", "").equals("close") || node.flag("help_close", false)) {
            supported.add("button.menu_exit");
            supported.add("button.try_menu_exit");
        }
        // On cooking screens, allowed targets outside the navigation, source-control, reset, hover
        // and help groups are pointer actions. A global mapping to one of them, one from a
        // reinjected source, or a global hover binding to one throws.
        if (cooking) {
            final Set<Integer> pointerTargets = new HashSet<>();
            for (final String target : supported) {
                if (NativeCookingNavigation.TARGETS.contains(target)
                    || NativeCookingNavigation.UNREGISTERED_TARGETS.contains(target)
                    || NativeCookingSourceInput.CONTROL_TARGETS.contains(target)
                    || target.equals("button.container_reset_held")
                    || NativeInventorySourceState.NAVIGATION_TARGETS.contains(target)
                    || target.equals("button.container_slot_hovered")
                    || target.equals("button.help")
                ) {
                    continue;
                }
                pointerTargets.add(NativeUiInput.symbol(target));
            }
            final NativeUiInput input = NativeUiInput.parse(node.properties());
            if (input.mappings().stream().anyMatch(mapping ->
                    pointerTargets.contains(mapping.target())
                    && (mapping.scope() == NativeUiInput.Scope.GLOBAL || reinjected.contains(mapping.source()))
                )
                || input.hoverBindings().stream().anyMatch(mapping ->
                    pointerTargets.contains(mapping.target())
                    && mapping.scope() == NativeUiInput.Scope.GLOBAL
                )
            ) {
                throw new IllegalArgumentException("Unsupported native reinjected pointer action");
            }
        }
        // Every active button mapping must target a supported action
        for (final JsonElement element : node.properties().getAsJsonArray("button_mappings")) {
            final JsonObject mapping = element.getAsJsonObject();
            final JsonElement ignored = mapping.get("ignored");
            // Only a JSON true skips the mapping; a missing or non-boolean ignored leaves it
            // checked.
            if (ignored != null
                && ignored.isJsonPrimitive()
                && ignored.getAsJsonPrimitive().isBoolean()
                && ignored.getAsBoolean()
            ) {
                continue;
            }
            final JsonElement action = mapping.get("to_button_id");
            // Mappings without a to_button_id, or with an empty one, are not checked.
            if (action != null && !action.getAsString().isEmpty() && !supported.contains(action.getAsString())) {
                throw new IllegalArgumentException("Unsupported native inventory button action " + action.getAsString() + " on " + node.name());
            }
        }
    }

    /**
     * Gives the slot of the topmost region under the point, or -1 on a miss or when the top
     * control owns no slot.
     */
    int hovered(final double x, final double y) {
        for (final ControlRegion region : this.controls) {
            if (region.contains(x, y)) return region.slot();
        }
        return -1;
    }

    /**
     * Gives null on a miss or when the topmost control has no recipe.
     */
    RecipeControl recipe(final double x, final double y) {
        for (final ControlRegion region : this.controls) {
            if (region.contains(x, y)) return region.recipe();
        }
        return null;
    }

    /**
     * id is the nonnegative recipe_id, and inputs maps each source input to the action mode it
     * triggers.
     */
    record RecipeControl(int id, Map<String, NativeCookingAction.Mode> inputs) {
    }

    /**
     * Gives null on a miss or when the topmost control has no preference.
     */
    NativeCookingPreferenceControl preference(final double x, final double y) {
        for (final ControlRegion region : this.controls) {
            if (region.contains(x, y)) return region.preference();
        }
        return null;
    }

    /**
     * navigation also counts nodes without a region, so this can be true with no visible
     * preference control.
     */
    boolean hasPreferences() {
        return this.navigation || this.controls.stream().anyMatch(region -> region.preference() != null);
    }

    /**
     * True only when a visible region carries a preference of kind LAYOUT.
     */
    boolean hasLayoutPreferences() {
        return this.controls.stream().anyMatch(region ->
            region.preference() != null && region.preference().kind() == NativeCookingPreferenceControl.Kind.LAYOUT
        );
    }

    /**
     * A negative slot always gives false, since hovered also reports -1 for a miss.
     */
    boolean contains(final int slot, final double x, final double y) {
        return slot >= 0 && this.hovered(x, y) == slot;
    }

    /**
     * Gives false on a miss or when the topmost region does not close on this input.
     */
    boolean closes(final double x, final double y, final String input) {
        for (final ControlRegion region : this.controls) {
            if (region.contains(x, y)) return region.closeInputs().contains(input);
        }
        return false;
    }

    /**
     * Gives false on a miss or when the topmost region has no help mapping for this input.
     */
    boolean help(final double x, final double y, final String input) {
        for (final ControlRegion region : this.controls) {
            if (region.contains(x, y)) return region.helpInputs().contains(input);
        }
        return false;
    }

    /**
     * Requires a nonempty set of slots, each within 0..slotCount-1 and registered by a drawn
     * control. This slotCount is taken as given and is not compared with the constructor's.
     */
    void requireAuthoredCoverage(final Set<Integer> requiredSlots, final int slotCount) {
        if (requiredSlots.isEmpty()) throw new IllegalArgumentException("Native inventory has no actionable slots");
        for (final int slot : requiredSlots) {
            if (slot < 0 || slot >= slotCount) throw new IllegalArgumentException("Invalid authored inventory slot");
            if (!this.registered.contains(slot)) throw new IllegalArgumentException("Native inventory has an inaccessible authored slot");
        }
    }

    /**
     * Requires every slot from 0 to slotCount-1 to be registered; a slotCount of zero passes.
     */
    void requireComplete(final int slotCount) {
        for (int slot = 0; slot < slotCount; slot++) {
            if (!this.registered.contains(slot)) throw new IllegalArgumentException("Native inventory has inaccessible slots");
        }
    }

    /**
     * control false marks a node that gets no region. slot and commandIndex use -1 for none, and
     * commandCollection uses an empty string.
     */
    private record NodeControl(
        boolean control,
        boolean navigation,
        int slot,
        Set<String> closeInputs,
        Set<String> helpInputs,
        Map<String, String> commandInputs,
        int commandIndex,
        String commandCollection,
        Set<String> searchClearInputs,
        RecipeControl recipe,
        NativeCookingPreferenceControl preference
    ) {
    }

    /**
     * One hit-testable control, pairing its shared NodeControl with the box bounds, clip and draw
     * layer used for ordering.
     */
    private record ControlRegion(
        NodeControl control,
        NativeUiLayout.Rect bounds,
        NativeUiLayout.Rect clip,
        float layer
    ) {
        int slot() {
            return this.control.slot;
        }

        Set<String> closeInputs() {
            return this.control.closeInputs;
        }

        Set<String> helpInputs() {
            return this.control.helpInputs;
        }

        Map<String, String> commandInputs() {
            return this.control.commandInputs;
        }

        int commandIndex() {
            return this.control.commandIndex;
        }

        String commandCollection() {
            return this.control.commandCollection;
        }

        Set<String> searchClearInputs() {
            return this.control.searchClearInputs;
        }

        RecipeControl recipe() {
            return this.control.recipe;
        }

        NativeCookingPreferenceControl preference() {
            return this.control.preference;
        }

        /**
         * The hit area is bounds intersected with clip, recomputed on each call.
         */
        boolean contains(final double x, final double y) {
            return this.bounds.intersect(this.clip).contains(x, y);
        }
    }
}
