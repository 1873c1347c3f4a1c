package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiButton;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiFocus;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiInput;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiLayout;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiPresentation;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiToggle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The authored input of a native container scene. Button presses from the mouse, keys or a
 * controller arrive as sources such as button.menu_select; each node's button_mappings turn them
 * into target events: view-scoped mappings of the node under the pointer (pointer sources) or of
 * the focused node (other sources), and global mappings wherever they are. Hover bindings fire as
 * the pointer enters and leaves their node. Toggles switch on the press of their own mappings,
 * buttons show their hover and pressed controls, and the direction keys move the focus.
 */
final class NativeContainerInput {
    private static final Set<Integer> POINTER_SOURCES = symbols("button.menu_select", "button.menu_secondary_select", "button.menu_auto_place");
    private static final Map<Integer, int[]> DIRECTIONS = Map.of(
        NativeUiInput.symbol("button.menu_up"), new int[]{0, -1},
        NativeUiInput.symbol("button.menu_down"), new int[]{0, 1},
        NativeUiInput.symbol("button.menu_left"), new int[]{-1, 0},
        NativeUiInput.symbol("button.menu_right"), new int[]{1, 0}
    );
    private static final Set<Integer> EXITS = symbols("button.menu_exit", "button.menu_inventory_exit");
    private static final int DROP_ALL = NativeUiInput.symbol("button.menu_inventory_drop_all");
    private static final int DROP_ONE = NativeUiInput.symbol("button.menu_inventory_drop");
    private static final Set<Integer> VIEW_TARGETS = symbols("button.menu_select", "button.menu_ok", "button.menu_up",
        "button.menu_down", "button.menu_left", "button.menu_right");
    private static final Result NOTHING = new Result(List.of(), false);

    private final Consumer<NativeUiScene.Node> revealFocus;
    private NativeUiScene.Node scene;
    private final Map<NativeUiScene.Node, NativeUiScene.Node> parents = new IdentityHashMap<>();
    private final Map<NativeUiScene.Node, NativeUiInput> inputs = new LinkedHashMap<>();
    private final Map<NativeUiScene.Node, NativeUiButton.State> buttons = new IdentityHashMap<>();
    private final Map<NativeUiScene.Node, Boolean> authoredToggles = new IdentityHashMap<>();
    private final Map<NativeUiScene.Node, NativeUiLayout.Rect> bounds = new IdentityHashMap<>();
    private final Map<NativeUiScene.Node, Boolean> enabled = new IdentityHashMap<>();
    private final List<NativeUiScene.Node> drawOrder = new ArrayList<>();
    private final Map<Integer, Integer> phases = new HashMap<>();
    private NativeUiLayout.Box root;
    private NativeUiScene.Node hovered, focused;
    private Key focusKey;
    private double pointerX = -1.0D, pointerY = -1.0D;
    private long visualRevision;
    private List<NativeUiScene.Node> visualChanges = new ArrayList<>();

    NativeContainerInput(Consumer<NativeUiScene.Node> revealFocus) {
        this.revealFocus = revealFocus;
    }

    static int cursorDropButton(int target) {
        return target == DROP_ALL ? 0 : target == DROP_ONE ? 1 : -1;
    }

    static boolean exitTarget(int target) {
        return EXITS.contains(target);
    }

    /** Targets a view-scoped mapping may name: the ones this input acts on itself. */
    static boolean supportsViewTarget(int target) {
        return VIEW_TARGETS.contains(target);
    }

    /** Reads the mappings, toggles and buttons of a new scene; the same scene again changes nothing. */
    void prepare(NativeUiScene.Node scene) {
        if (this.scene == scene) return;
        this.scene = scene;
        parents.clear();
        inputs.clear();
        buttons.clear();
        authoredToggles.clear();
        hovered = null;
        focused = null;
        read(scene, null);
    }

    private void read(NativeUiScene.Node node, NativeUiScene.Node parent) {
        if (parent != null) parents.put(node, parent);
        if (node.has("button_mappings")) inputs.put(node, NativeUiInput.parse(node.properties()));
        if (node.type().equals("toggle")) authoredToggles.put(node, node.flag("toggle_state", false));
        if (node.type().equals("button")) {
            buttons.put(node, new NativeUiButton.State(NativeUiButton.parse(node.properties()), (control, visible) -> {
                control.set("visible", visible);
                visualChange(node);
            }));
        }
        for (NativeUiScene.Node child : node.children()) read(child, node);
    }

    /** Binds the buttons to their controls and finds the focused node of the previous scene again. */
    void initialize() {
        if (scene == null) return;
        buttons.forEach((node, state) -> state.attach(node, enabled(node), node == hovered));
        if (focusKey != null && focused == null) focused = find(scene, focusKey);
    }

    /** Where each drawn node is and whether it takes input; a focus that is no longer drawn is dropped. */
    void layout(NativeUiLayout.Box root, List<NativeUiPresentation.Draw> draws, int width, int height) {
        this.root = root;
        bounds.clear();
        enabled.clear();
        drawOrder.clear();
        for (NativeUiPresentation.Draw draw : draws) {
            final NativeUiScene.Node node = draw.box().node();
            bounds.put(node, draw.box().visibleBounds());
            enabled.put(node, draw.enabled());
            drawOrder.add(node);
        }
        if (focused != null && !bounds.containsKey(focused)) focus(null);
        if (hovered != null && !bounds.containsKey(hovered)) hovered = null;
    }

    Result pointer(double x, double y, int mode, long now, boolean enabled) {
        pointerX = x;
        pointerY = y;
        if (!enabled) return NOTHING;
        NativeUiScene.Node next = null;
        // The last drawn node is on top.
        for (int index = drawOrder.size() - 1; index >= 0 && next == null; index--) {
            final NativeUiScene.Node node = drawOrder.get(index);
            if ((inputs.containsKey(node) || buttons.containsKey(node) || authoredToggles.containsKey(node))
                && enabled(node) && bounds.get(node).contains(x, y)) next = node;
        }
        if (next == hovered) return NOTHING;
        final List<Event> events = new ArrayList<>();
        final NativeUiScene.Node previous = hovered;
        hovered = next;
        if (previous != null) hover(previous, false, events);
        if (next != null) hover(next, true, events);
        return new Result(events, !events.isEmpty());
    }

    private void hover(NativeUiScene.Node node, boolean entered, List<Event> events) {
        final NativeUiButton.State state = buttons.get(node);
        if (state != null) state.hover(entered, enabled(node));
        final NativeUiInput input = inputs.get(node);
        if (input == null) return;
        for (NativeUiInput.HoverBinding binding : input.hoverBindings()) {
            if (binding.scope() == NativeUiInput.Scope.GLOBAL) continue;
            events.add(event(buttonEvent(binding.target(), entered ? 1 : 0, entered ? 0 : 1, entered, true, entered, !entered), null, node));
        }
    }

    /**
     * A press or release of a source. Disabled input only tracks the button; the direction sources
     * move the focus when no mapping takes them.
     */
    Result button(String source, boolean pressed, int mode, long now, boolean enabled) {
        final int symbol = NativeUiInput.symbol(source);
        final int phase = pressed ? 1 : 0;
        final Integer last = phases.put(symbol, phase);
        final int previous = last == null ? 0 : last;
        final boolean transition = previous != phase;
        if (!enabled) {
            if (!pressed) buttons.forEach((node, state) -> state.reset(enabled(node), node == hovered));
            return NOTHING;
        }
        final NativeUiScene.Node target = POINTER_SOURCES.contains(symbol) || focused == null ? hovered : focused;
        final List<Event> events = new ArrayList<>();
        boolean consumed = false;
        for (Map.Entry<NativeUiScene.Node, NativeUiInput> entry : inputs.entrySet()) {
            final NativeUiScene.Node node = entry.getKey();
            if (!bounds.containsKey(node) || !enabled(node)) continue;
            // A "*" mapping takes every button in its scope without turning it into an event.
            final NativeUiInput.Options options = entry.getValue().options();
            if (options.wildcard() && (options.wildcardScope() == NativeUiInput.Scope.GLOBAL || target != null && contains(node, target))) consumed = true;
            for (NativeUiInput.Mapping mapping : entry.getValue().mappings()) {
                if (mapping.source() != symbol) continue;
                final boolean view = mapping.scope() != NativeUiInput.Scope.GLOBAL;
                if (view && (target == null || !contains(node, target))) continue;
                final NativeUiInput.ButtonEvent button = buttonEvent(mapping.target(), phase, previous, pressed, transition,
                    mapping.handleSelect(), !mapping.handleSelect());
                final NativeUiButton.State state = buttons.get(node);
                if (state != null) state.button(button, true, node == hovered);
                events.add(event(button, view && pressed && transition ? toggle(node) : null, node));
            }
        }
        if (events.isEmpty() && !consumed && pressed && transition && DIRECTIONS.containsKey(symbol)) move(DIRECTIONS.get(symbol));
        return new Result(events, consumed || !events.isEmpty());
    }

    /** Switches a toggle; a radio toggle that is already on stays on and reports nothing. */
    private NativeUiToggle.Change toggle(NativeUiScene.Node node) {
        if (!authoredToggles.containsKey(node)) return null;
        final NativeUiToggle toggle = NativeUiToggle.parse(node.properties());
        final boolean checked = !node.flag("toggle_state", false);
        if (toggle.radio() && !checked) return null;
        if (toggle.radio()) {
            for (NativeUiScene.Node other : authoredToggles.keySet()) {
                if (other != node && other.string("toggle_name", "").equals(toggle.group()) && other.flag("toggle_state", false)) {
                    other.set("toggle_state", false);
                    visualChange(other);
                }
            }
        }
        node.set("toggle_state", checked);
        visualChange(node);
        final int index = toggle.forcedIndex() >= 0 ? toggle.forcedIndex() : (int) node.number("collection_index", 0);
        return new NativeUiToggle.Change(NativeUiInput.symbol(toggle.group()), index, checked);
    }

    /** The state of each toggle under its view binding name, or its name. */
    Map<String, Boolean> toggleBindings() {
        final Map<String, Boolean> values = new HashMap<>();
        for (NativeUiScene.Node node : authoredToggles.keySet()) {
            final String alias = node.string("toggle_view_binding_name", "");
            values.put(alias.isEmpty() ? node.name() : alias, node.flag("toggle_state", false));
        }
        return values;
    }

    /** Puts every toggle back to the state the scene was authored with. */
    void restoreToggleBindings() {
        authoredToggles.forEach((node, state) -> {
            if (node.flag("toggle_state", false) == state) return;
            node.set("toggle_state", state);
            visualChange(node);
        });
    }

    private void move(int[] direction) {
        if (root == null) return;
        final List<NativeUiFocus.Target> targets = NativeUiFocus.targets(root, this::enabled);
        if (targets.isEmpty()) return;
        final NativeUiLayout.Rect from = focused == null ? null : bounds.get(focused);
        if (from == null) {
            focus(targets.get(0).box().node());
            return;
        }
        final double fx = from.x() + from.width() / 2.0D, fy = from.y() + from.height() / 2.0D;
        NativeUiScene.Node best = null;
        double bestDistance = Double.MAX_VALUE;
        for (NativeUiFocus.Target candidate : targets) {
            final NativeUiLayout.Rect to = candidate.box().visibleBounds();
            final double dx = to.x() + to.width() / 2.0D - fx, dy = to.y() + to.height() / 2.0D - fy;
            final double along = dx * direction[0] + dy * direction[1];
            if (candidate.box().node() == focused || along <= 0.0D) continue;
            // Nodes off the axis count double, so the next node in line wins over a nearer diagonal one.
            final double across = Math.abs(dx * direction[1]) + Math.abs(dy * direction[0]);
            final double distance = along + 2.0D * across;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate.box().node();
            }
        }
        if (best != null) focus(best);
    }

    boolean enabled(NativeUiScene.Node node) {
        return enabled.getOrDefault(node, false);
    }

    NativeUiScene.Node focused() {
        return focused;
    }

    void focus(NativeUiScene.Node node) {
        if (focused == node) return;
        focused = node;
        focusKey = node == null ? null : key(node);
        visualRevision++;
        if (node != null) revealFocus.accept(node);
    }

    void focusHovered() {
        if (hovered != null) focus(hovered);
    }

    NativeUiScene.Node focusedForDrawing() {
        return focused;
    }

    boolean hasButtonState(NativeUiScene.Node node) {
        return buttons.containsKey(node);
    }

    /** Whether the node is under the pointer and binds the target to its hover. */
    boolean hovered(NativeUiScene.Node node, int target) {
        final NativeUiInput input = inputs.get(node);
        return hovered != null && contains(node, hovered) && input != null
            && input.hoverBindings().stream().anyMatch(binding -> binding.target() == target);
    }

    NativeUiLayout.Rect bounds(NativeUiScene.Node node) {
        return bounds.get(node);
    }

    void copyPointerFrom(NativeContainerInput other) {
        pointerX = other.pointerX;
        pointerY = other.pointerY;
    }

    long visualRevision() {
        return visualRevision;
    }

    /** The buttons and toggles whose shown state changed since the last call. */
    List<NativeUiScene.Node> takeVisualChanges() {
        final List<NativeUiScene.Node> changes = visualChanges;
        visualChanges = new ArrayList<>();
        return changes;
    }

    private void visualChange(NativeUiScene.Node node) {
        if (!visualChanges.contains(node)) visualChanges.add(node);
        visualRevision++;
    }

    /** Whether node is target or one of its ancestors. */
    private boolean contains(NativeUiScene.Node node, NativeUiScene.Node target) {
        for (NativeUiScene.Node current = target; current != null; current = parents.get(current)) {
            if (current == node) return true;
        }
        return false;
    }

    /** The event names the collection and index of the node or of its nearest ancestor that has them. */
    private Event event(NativeUiInput.ButtonEvent button, NativeUiToggle.Change change, NativeUiScene.Node node) {
        String collection = "";
        int index = -1;
        for (NativeUiScene.Node current = node; current != null; current = parents.get(current)) {
            if (index < 0 && current.has("collection_index")) index = (int) current.number("collection_index", -1);
            if (current.has("collection")) {
                collection = current.string("collection", "");
                break;
            }
        }
        return new Event(button, change, node, collection, index);
    }

    private static NativeUiInput.ButtonEvent buttonEvent(int target, int phase, int previous, boolean pressed, boolean transition,
                                                         boolean handleSelect, boolean handleDeselect) {
        return new NativeUiInput.ButtonEvent(target, phase, previous, pressed, transition, handleSelect, handleDeselect);
    }

    private static Key key(NativeUiScene.Node node) {
        return new Key(node.name(), node.string("collection", ""), (int) node.number("collection_index", -1));
    }

    private static NativeUiScene.Node find(NativeUiScene.Node node, Key key) {
        if (key.equals(key(node))) return node;
        for (NativeUiScene.Node child : node.children()) {
            final NativeUiScene.Node found = find(child, key);
            if (found != null) return found;
        }
        return null;
    }

    private static Set<Integer> symbols(String... names) {
        final Set<Integer> symbols = new java.util.HashSet<>();
        for (String name : names) symbols.add(NativeUiInput.symbol(name));
        return Set.copyOf(symbols);
    }

    /** The events of one input, and whether any authored mapping or binding took it. */
    record Result(List<Event> events, boolean consumed) {
    }

    /** A button target event, a toggle change or both, for a node and the collection cell it shows. */
    record Event(NativeUiInput.ButtonEvent button, NativeUiToggle.Change change, NativeUiScene.Node node, String collection,
                 int collectionIndex) {
    }

    private record Key(String name, String collection, int index) {
    }
}
