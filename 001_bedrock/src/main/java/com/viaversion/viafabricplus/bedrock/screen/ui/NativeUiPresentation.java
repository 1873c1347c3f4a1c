/*
 * Resolves which state children of toggles, sliders and buttons are shown, then turns a laid-out
 * box tree into a flat draw list. updateStateControls walks the scene nodes and rewrites "visible"
 * on the children named by a control's state properties, reporting whether any flag changed. draws
 * walks the layout boxes depth first, skipping hidden or ignored nodes, multiplying clamped
 * opacity down through nodes that propagate alpha, dropping unselected state children, and finally
 * orders the entries stably by layer. A shared identity set carries nodes suppressed during the
 * walk, such as empty scrollbars and edit-box text, so they are skipped when the walk reaches them
 * later.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Applies resolved UI state to retained layout and produces the layer-ordered draw list used for rendering.
 * Visibility, enabled state and alpha are inherited from parent nodes.
 */
public final class NativeUiPresentation {
    /**
     * current is the alpha a box is drawn with; potential alone decides whether the box is listed
     * and its subtree walked, so a box fading in from current 0 still appears in the list.
     */
    public record Opacity(float current, float potential) {
    }

    /**
     * One box to render, with its effective alpha and potential after parent multiplication and
     * its enabled state after parent inheritance.
     */
    public record Draw(
        NativeUiLayout.Box box,
        float alpha,
        float potential,
        boolean enabled
    ) {
    }

    /**
     * These lists hold property keys, not child names; each key's string value on the node names
     * the child that shows that state.
     */
    private static final List<String> SLIDER_STATES = List.of("default_control", "hover_control");
    private static final List<String> TOGGLE_STATES = List.of(
        "checked_control", "unchecked_control", "checked_hover_control", "unchecked_hover_control",
        "checked_locked_control", "unchecked_locked_control", "checked_locked_hover_control", "unchecked_locked_hover_control"
    );
    private static final List<String> THUMB_STATES = List.of("default_control", "hover_control", "locked_control", "indent_control");

    private NativeUiPresentation() {
    }

    public static boolean updateStateControls(NativeUiScene.Node root, Predicate<NativeUiScene.Node> hovered, Predicate<NativeUiScene.Node> selected) {
        // The root starts visible and enabled and outside any state branch, so only descendants
        // named by a state property get their flags rewritten.
        return updateStateControls(root, true, true, false, null, hovered, selected);
    }

    private static boolean updateStateControls(
        NativeUiScene.Node node,
        boolean inheritedVisible,
        boolean inheritedEnabled,
        boolean stateBranch,
        Boolean activeState,
        Predicate<NativeUiScene.Node> hovered,
        Predicate<NativeUiScene.Node> selected
    ) {
        // A child named by its parent's state property takes visibility from activeState;
        // elsewhere in a branch visible_when_active wins and falls back to visible, and outside a
        // branch only visible counts.
        boolean ownVisible = activeState != null
            ? activeState
            : stateBranch ? node.flag("visible_when_active", node.flag("visible", true)) : node.flag("visible", true);
        boolean visible = inheritedVisible && ownVisible && !node.flag("ignored", false);
        boolean changed = false;
        // Only nodes inside a state control branch get their visibility rewritten, so inactive state siblings are
        // toggled off while the rest of the retained tree keeps its declared visibility.
        if (stateBranch && node.flag("visible", true) != ownVisible) {
            node.set("visible", ownVisible);
            changed = true;
        }
        // A disabled ancestor disables the whole subtree, which is what selects the locked state
        // variants below.
        boolean enabled = inheritedEnabled && node.flag("enabled", true);
        List<String> states = switch (node.type()) {
            case "toggle" -> TOGGLE_STATES;
            case "slider" -> SLIDER_STATES;
            case "slider_box" -> THUMB_STATES;
            default -> List.of();
        };
        // Builds the state property key; for example a checked, disabled, hovered toggle yields
        // "checked_locked_hover_control", while a slider_box prefers locked, then indent when
        // selected, then hover, then default.
        String selectedName = states.isEmpty() ? "" :
            (node.type().equals("toggle")
                ? ((node.flag("toggle_state", false) ? "checked" : "unchecked")
                + (!enabled ? "_locked" : "")
                + (hovered.test(node) ? "_hover" : "") + "_control")
                : node.type().equals("slider_box")
                ? (!enabled ? "locked_control" : selected.test(node) ? "indent_control" : hovered.test(node) ? "hover_control" : "default_control")
                : (hovered.test(node) ? "hover_control" : "default_control"));
        if (!states.isEmpty()) {
            // The key is replaced by the child name stored under it, or the empty string when the
            // node does not declare that state.
            selectedName = node.string(selectedName, "");

            // Toggles that lack the specific locked or hover variant fall back to their plain
            // checked or unchecked child.
            if (selectedName.isEmpty() && node.type().equals("toggle")) {
                selectedName = node.string((node.flag("toggle_state", false) ? "checked" : "unchecked") + "_control", "");
            }
        }
        for (NativeUiScene.Node child : node.children()) {
            Boolean active = null;
            // A child matching one of the state properties becomes active only if it is the
            // selected name; children matching none keep null and keep their declared visibility
            // unless already inside a branch.
            for (String state : states) {
                String name = node.string(state, "");
                if (!name.isEmpty() && name.equals(child.name())) {
                    active = name.equals(selectedName);
                    break;
                }
            }
            // Once a state child is matched, stateBranch stays true for its whole subtree; |=
            // visits every child so all rewrites happen even after one reports a change.
            changed |= updateStateControls(child, visible, enabled, stateBranch || active != null, active, hovered, selected);
        }
        return changed;
    }

    public static List<Draw> draws(NativeUiLayout.Box root, Predicate<NativeUiLayout.Box> hovered) {
        // By default both current and potential opacity come from the node's alpha property,
        // defaulting to 1.
        return draws(root, hovered, node -> new Opacity(node.number("alpha", 1), node.number("alpha", 1)));
    }

    public static List<Draw> draws(NativeUiLayout.Box root, Predicate<NativeUiLayout.Box> hovered, Function<NativeUiScene.Node, Opacity> opacity) {
        return draws(root, hovered, opacity, node -> false);
    }

    public static List<Draw> draws(
        NativeUiLayout.Box root,
        Predicate<NativeUiLayout.Box> hovered,
        Function<NativeUiScene.Node, Opacity> opacity,
        Predicate<NativeUiScene.Node> retainedButtons
    ) {
        return draws(root, hovered, opacity, retainedButtons, node -> false);
    }

    public static List<Draw> draws(
        NativeUiLayout.Box root,
        Predicate<NativeUiLayout.Box> hovered,
        Function<NativeUiScene.Node, Opacity> opacity,
        Predicate<NativeUiScene.Node> retainedButtons,
        Predicate<NativeUiScene.Node> selectedCell
    ) {
        List<Draw> result = new ArrayList<>();
        // The hidden set compares nodes by reference, so two distinct nodes with equal contents
        // are hidden independently.
        collect(root, new Opacity(1, 1), true, hovered, opacity, retainedButtons, selectedCell,
            Collections.newSetFromMap(new IdentityHashMap<>()), result);
        return byLayer(result);
    }

    /**
     * Stable counting sort on layer: entries with equal layers keep their depth-first order, and
     * an already non-decreasing list is returned as is without copying.
     */
    private static List<Draw> byLayer(List<Draw> draws) {
        int size = draws.size();
        float[] layers = new float[size];
        boolean sorted = true;
        for (int index = 0; index < size; index++) {
            layers[index] = draws.get(index).box().layer();
            if (index > 0 && Float.compare(layers[index - 1], layers[index]) > 0) {
                sorted = false;
            }
        }
        if (sorted) {
            return draws;
        }

        float[] keys = layers.clone();
        Arrays.sort(keys);
        // Compacts the sorted copy in place to its distinct values; keys[0..unique) are the bucket
        // keys that binarySearch looks up exactly.
        int unique = 0;
        for (float key : keys) {
            if (unique == 0 || Float.compare(keys[unique - 1], key) != 0) {
                keys[unique++] = key;
            }
        }
        // Example: layers [2, 1, 2] give keys [1, 2], buckets [1, 0, 1], counts next [0, 1, 2],
        // prefix sums [0, 1, 3], so the result is draw 1, draw 0, draw 2.
        int[] bucket = new int[size];
        int[] next = new int[unique + 1];
        for (int index = 0; index < size; index++) {
            bucket[index] = Arrays.binarySearch(keys, 0, unique, layers[index]);
            next[bucket[index] + 1]++;
        }
        for (int key = 0; key < unique; key++) {
            next[key + 1] += next[key];
        }
        Draw[] ordered = new Draw[size];
        for (int index = 0; index < size; index++) {
            ordered[next[bucket[index]]++] = draws.get(index);
        }
        return new ArrayList<>(Arrays.asList(ordered));
    }

    private static void collect(
        NativeUiLayout.Box box,
        Opacity inheritedAlpha,
        boolean inheritedEnabled,
        Predicate<NativeUiLayout.Box> hovered,
        Function<NativeUiScene.Node, Opacity> opacity,
        Predicate<NativeUiScene.Node> retainedButtons,
        Predicate<NativeUiScene.Node> selectedCell,
        Set<NativeUiScene.Node> hidden,
        List<Draw> result
    ) {
        NativeUiScene.Node node = box.node();
        // A hidden, invisible or ignored node prunes its whole subtree, as does a
        // selected_cell_visible node that is not the selected cell.
        if (hidden.contains(node) || !node.flag("visible", true) || node.flag("ignored", false)
            || node.flag("selected_cell_visible", false) && !selectedCell.test(node)) {
            return;
        }
        // When there is nothing to scroll, hide the scrollbar panel or its track and box.
        if (node.scroll() && !node.flag("scrollbar_always_visible", false) && NativeUiScroll.maximum(box) == 0) {
            NativeUiLayout.Box panel = NativeUiScroll.descendant(box, node.string("scroll_box_and_track_panel", ""));
            if (panel != null) {
                hidden.add(panel.node());
            } else {
                for (String property : List.of("scrollbar_track", "scrollbar_box")) {
                    NativeUiLayout.Box control = NativeUiScroll.descendant(box, node.string(property, ""));
                    if (control != null) {
                        hidden.add(control.node());
                    }
                }
            }
        }
        Opacity local = opacity.apply(node);
        // Each level multiplies by its own opacity clamped to 0-1, for example inherited 0.5 and
        // local 0.8 give 0.4.
        Opacity alpha = new Opacity(
            inheritedAlpha.current * Math.clamp(local.current, 0, 1),
            inheritedAlpha.potential * Math.clamp(local.potential, 0, 1)
        );
        boolean enabled = inheritedEnabled && node.flag("enabled", true);
        if (alpha.potential > 0) {
            result.add(new Draw(box, alpha.current, alpha.potential, enabled));
        }
        // Without propagate_alpha, children ignore this node's opacity and inherit the same alpha
        // it received; a zero potential here prunes the subtree.
        Opacity childAlpha = node.flag("propagate_alpha", false) ? alpha : inheritedAlpha;
        if (childAlpha.potential == 0 || box.children().isEmpty()) {
            return;
        }
        // Only interactive nodes can count as hovered, so hover variants never show for passive
        // containers.
        boolean isHovered = node.interactive() && hovered.test(box);
        Set<String> excluded = new HashSet<>();
        // Sliders, slider boxes and retained buttons keep all their generic state children; others
        // show only the default, hover or locked child matching their state, with default as the
        // fallback.
        if (!node.type().equals("slider") && !node.type().equals("slider_box") && !retainedButtons.test(node)) {
            select(node, excluded, enabled ? (isHovered ? "hover_control" : "default_control") : "locked_control",
                "default_control", "default_control", "hover_control", "pressed_control", "locked_control");
        }
        if (node.type().equals("toggle")) {
            String state = node.flag("toggle_state", false) ? "checked" : "unchecked";
            select(node, excluded, state + (!enabled ? "_locked" : "") + (isHovered ? "_hover" : "") + "_control",
                state + "_control", "checked_control", "unchecked_control", "checked_hover_control", "unchecked_hover_control",
                "checked_locked_control", "unchecked_locked_control", "checked_locked_hover_control", "unchecked_locked_hover_control");
        }
        if (node.type().equals("slider")) {
            select(node, excluded, isHovered ? "background_hover_control" : "background_control", "background_control",
                "background_control", "background_hover_control");
            select(node, excluded, isHovered ? "progress_hover_control" : "progress_control", "progress_control",
                "progress_control", "progress_hover_control");
        }
        // Only edit boxes carrying an input property hide these controls.
        if (node.type().equals("edit_box") && node.has("input")) {
            // Edit boxes with input hide their own text and placeholder controls.
            for (String property : List.of("text_control", "place_holder_control")) {
                NativeUiLayout.Box control = editBoxControl(box, property);
                if (control != null) {
                    hidden.add(control.node());
                }
            }
        }
        for (NativeUiLayout.Box child : box.children()) {
            if (excluded.contains(child.node().name())) {
                continue;
            }
            String step = child.node().string("slider_step_variant", "");
            // Children tagged with a slider step variant are shown only when their "_hover" suffix
            // matches the parent's hover state.
            if (!step.isEmpty() && step.endsWith("_hover") != isHovered) {
                continue;
            }
            // Children receive this node's enabled state and the alpha chosen above, not
            // necessarily this node's own alpha.
            collect(child, childAlpha, enabled, hovered, opacity, retainedButtons, selectedCell, hidden, result);
        }
    }

    /** Returns the last enabled, non-transparent custom hover text node in draw order. */
    public static NativeUiScene.Node hoverText(List<Draw> draws) {
        NativeUiScene.Node result = null;
        // Later entries overwrite earlier ones, so with the layer-ordered list the highest
        // matching node wins.
        for (Draw draw : draws) {
            NativeUiScene.Node node = draw.box().node();
            if (draw.enabled() && draw.alpha() > 0 && node.type().equals("custom")
                && node.string("renderer", "").equals("hover_text_renderer")
                && !node.string("hover_text", "").isEmpty()) {
                result = node;
            }
        }
        return result;
    }

    /** Finds the descendant of an edit box that is named by the given property. */
    public static NativeUiLayout.Box editBoxControl(NativeUiLayout.Box editBox, String property) {
        return NativeUiScroll.descendant(editBox, editBox.node().string(property, ""));
    }

    private static void select(NativeUiScene.Node node, Set<String> excluded, String selectedProperty, String fallbackProperty, String... states) {
        // If both the selected and fallback keys are missing, selected stays empty and every
        // declared state child is excluded.
        String selected = node.string(selectedProperty, "");
        if (selected.isEmpty()) {
            selected = node.string(fallbackProperty, "");
        }
        for (String state : states) {
            String name = node.string(state, "");
            if (!name.isEmpty() && !name.equals(selected)) {
                excluded.add(name);
            }
        }
    }
}
