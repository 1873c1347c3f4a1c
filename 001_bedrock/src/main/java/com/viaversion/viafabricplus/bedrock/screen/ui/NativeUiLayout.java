/*
 * Solves a scene node tree into an immutable tree of positioned boxes. Sizes come from node JSON,
 * optional animation overrides and a text metric source. `layout` repeats a visibility, measure
 * and place cycle until the set of scrollbar panels hidden for non-scrolling content stops
 * changing, and it caches sizes per node and measuring context along the way. The solved tree,
 * per-node placements, cursor offsets and visibility are kept between calls, so `reposition`,
 * `restate` and `animate` can patch the last result instead of solving again; those three need a
 * prior successful `layout`. `restate` and `animate` return null whenever only a full relayout can
 * be correct.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Solves scene geometry from node metadata and a text metric source.
 */
public final class NativeUiLayout {
    /**
     * Largest magnitude a resolved dimension or vector component may have; `bounded` and `vector`
     * throw beyond it.
     */
    private static final float LIMIT = 16_384f;
    /**
     * Lower end of the clamp range used by `position`, `parentSized` and as the fallback of an
     * absent `min_size`.
     */
    private static final float MINIMUM_VALUE = -32_768f;
    /**
     * Upper end of the same clamp range, also the fallback of an absent `max_size`.
     */
    private static final float MAXIMUM_VALUE = 32_767f;
    /**
     * NaN marks an axis that cannot be solved yet, usually because it depends on children; `pin`
     * reads a NaN pin as "not pinned" and `stored` turns NaN into 0 before geometry is built.
     */
    private static final float UNSOLVED = Float.NaN;
    /**
     * Zero size given to hidden nodes and to inactive button state controls so they take no space.
     */
    private static final Size EMPTY = new Size(0, 0);
    /**
     * Source of intrinsic sizes for leaf content and of text height constrained to a width.
     */
    private final Metrics metrics;
    /**
     * Optional source of animated dimension values; when null, dimensions come only from node
     * JSON.
     */
    private final NativeUiAnimations animations;
    /**
     * Memo of measured sizes keyed by node identity, then by the full measuring context; it is
     * cleared on every layout pass, and `forgetMeasurements` drops single subtrees.
     */
    private final Map<NativeUiScene.Node, Map<Measurement, Size>> measured = new IdentityHashMap<>();
    /**
     * Visibility decided by `visibility`; nodes absent from the map are read as visible through
     * `getOrDefault(…, true)`.
     */
    private final Map<NativeUiScene.Node, Boolean> visibleNodes = new IdentityHashMap<>();
    /**
     * Collection windows registered for nodes during `visibility`; a grid with a window takes its
     * cell count and cell size from it.
     */
    private final Map<NativeUiScene.Node, NativeUiCollectionWindow> windows = new IdentityHashMap<>();
    /**
     * Callback set per `layout` call that says whether a node follows a cursor; `place` and
     * `placesCursor` consult it.
     */
    private Function<NativeUiScene.Node, NativeUiCursorPlacement> placements;
    /**
     * Nodes that received a cursor placement, with the offset computed when they were placed;
     * `positionCursors` shifts them from this base.
     */
    private final Map<NativeUiScene.Node, CursorOffset> cursorOffsets = new IdentityHashMap<>();
    /**
     * Inputs of the position arithmetic for each visible node placed outside a stack panel, so
     * `animate` can recompute a move without placing again.
     */
    private final Map<NativeUiScene.Node, Placement> placed = new IdentityHashMap<>();
    /**
     * Count of uncached measurements in the current operation; it is reset by `layout`, `restate`
     * and `animate` and limited inside `measure`.
     */
    private int work;
    /**
     * Last solved tree before cursor positioning; null until `layout` succeeds, and every later
     * cursor pass starts from it.
     */
    private Box unpositioned;
    private Rect viewport;
    private Map<NativeUiScene.Node, Float> scroll = Map.of();
    private Set<NativeUiScene.Node> hidden = Set.of();

    /**
     * Builds a layout that reads dimensions only from node JSON.
     */
    public NativeUiLayout(Metrics metrics) {
        this(metrics, null);
    }

    public NativeUiLayout(Metrics metrics, NativeUiAnimations animations) {
        this.metrics = metrics;
        this.animations = animations;
    }

    /**
     * Returns the parsed dimension for one axis (0 for width or x, 1 for height or y) of a
     * two-value property. An animated value wins over JSON; otherwise the property must be a JSON
     * array of exactly two elements, and anything else yields null, which callers treat as unset.
     */
    private NativeUiDimension dimensionValue(
        final NativeUiScene.Node node,
        final String key,
        final int axis
    ) {
        final var animated = animations == null
            ? null
            : animations.dimension(node, key, axis);
        if (animated != null) return animated;
        final var pair = node.get(key);
        return pair != null && pair.isJsonArray() && pair.getAsJsonArray().size() == 2
            ? NativeUiDimension.parse(pair.getAsJsonArray().get(axis))
            : null;
    }

    /**
     * Lays out with no cursor-following nodes: the callback returns null for every node, so no
     * cursor offsets are recorded.
     */
    public Box layout(NativeUiScene.Node node, int width, int height, Map<NativeUiScene.Node, Float> scroll) {
        return layout(node, width, height, scroll, ignored -> null);
    }

    /**
     * Solves the whole tree in a viewport of the given size and stores the result for later
     * incremental calls. Each loop pass hides the scrollbar panels found in the previous pass,
     * measures and places again, and asks which panels should be hidden now. For example, pass one
     * hides nothing and finds a scroll view whose content fits, so it requires its panel; pass two
     * hides that panel and requires it again, so the sets match and the result is kept.
     */
    public Box layout(
        NativeUiScene.Node node,
        int width,
        int height,
        Map<NativeUiScene.Node, Float> scroll,
        Function<NativeUiScene.Node, NativeUiCursorPlacement> placements
    ) {
        // Must be set before measuring, because `place` calls the callback for each node.
        this.placements = placements;
        work = 0;
        final var viewport = new Rect(0, 0, width, height);
        var hidden = Collections.<NativeUiScene.Node>newSetFromMap(new IdentityHashMap<>());
        final var attempted = new ArrayList<Set<NativeUiScene.Node>>();
        while (true) {
            // Caches are cleared on every pass because hiding a panel changes sizes and positions
            // everywhere above it.
            measured.clear();
            placed.clear();
            visibleNodes.clear();
            windows.clear();
            cursorOffsets.clear();
            // Visibility is recomputed from the root with the panels chosen by the previous pass
            // hidden.
            visibility(node, true, hidden);
            final var size = measure(node, width, height);
            // The root is placed with the viewport as both its parent area and its clip, on layer
            // 0 with no parent node.
            final var result = place(node, viewport, size, 0, viewport, scroll, null);
            final var required = Collections.<NativeUiScene.Node>newSetFromMap(new IdentityHashMap<>());
            scrollVisibility(result, required);
            // A match means hiding the chosen panels did not change which panels need hiding, so
            // the state is committed and cursor nodes, if any, are moved.
            if (sameNodes(hidden, required)) {
                unpositioned = result;
                this.viewport = viewport;
                this.scroll = scroll;
                this.hidden = hidden;
                return cursorOffsets.isEmpty()
                    ? result
                    : positionCursors(
                        result,
                        viewport,
                        viewport,
                        new IdentityHashMap<>()
                    );
            }
            // A repeat of any earlier set means the passes cycle, for example when hiding a panel
            // makes content overflow and then showing it makes the content fit again, so the loop
            // throws instead of running forever.
            if (attempted.stream().anyMatch(known -> sameNodes(known, required))) {
                throw new IllegalArgumentException(
                    "Native UI scrollbar layout does not settle"
                );
            }
            attempted.add(hidden);
            hidden = required;
        }
    }

    /**
     * Moves cursor-following nodes for a new pointer placement while keeping their stored offsets,
     * and returns the last tree unchanged when there are none. It throws if `layout` has never
     * succeeded.
     */
    public Box reposition(final NativeUiCursorPlacement pointer) {
        if (unpositioned == null)
            throw new IllegalStateException(
                "Native UI layout has not been solved"
            );
        if (cursorOffsets.isEmpty()) return unpositioned;
        // Only the placement is swapped; the stored x and y stay the base offsets that
        // `positionCursors` subtracts.
        cursorOffsets.replaceAll((
            final NativeUiScene.Node node,
            final CursorOffset offset
        ) ->
            new CursorOffset(pointer, offset.x, offset.y)
        );
        // Starting from the unpositioned tree means earlier cursor shifts are never added on top
        // of each other.
        return positionCursors(
            unpositioned,
            viewport,
            viewport,
            new IdentityHashMap<>()
        );
    }

    /**
     * Re-lays out the insides of the given buttons inside their existing bounds, then reapplies
     * cursor positions. It returns null when a full `layout` is needed: a button sized by its
     * children, a button whose subtree follows a cursor, a button missing from the tree, or one
     * with no positive area.
     */
    public Box restate(
        final List<NativeUiScene.Node> buttons,
        final NativeUiCursorPlacement pointer
    ) {
        if (unpositioned == null) return null;
        work = 0;
        var root = unpositioned;
        for (final var button : buttons) {
            // Hidden buttons are skipped because their subtree has no geometry to refresh.
            if (!visibleNodes.getOrDefault(button, true)) continue;
            if (
                childDimension(button, 0) ||
                childDimension(button, 1) ||
                placesCursor(button)
            ) return null;
            // The old box supplies the bounds that the button keeps; the negated comparisons also
            // reject NaN widths and heights.
            final var old = find(root, button);
            if (old == null || !(old.bounds.width > 0) || !(old.bounds.height > 0))
                return null;
            // Children must be measured again and their visibility refreshed, since the button
            // state that changed may show or hide state controls.
            forgetMeasurements(button);
            for (final var child : button.children())
                visibility(child, true, hidden);
            // `resize` places the children into the old bounds, and `replace` copies only the path
            // down to the button.
            root = replace(root, button, resize(old, old.bounds, scroll));
        }
        unpositioned = root;
        return reposition(pointer);
    }

    /**
     * Applies animated changes incrementally: nodes in `resized` are placed again at their new
     * size, and nodes in `moved` are shifted by the change of their offset. It returns null
     * whenever a full `layout` is required.
     */
    public Box animate(
        final Set<NativeUiScene.Node> moved,
        final Set<NativeUiScene.Node> resized,
        final NativeUiCursorPlacement pointer
    ) {
        if (unpositioned == null) return null;
        work = 0;
        var root = unpositioned;
        for (final var node : resized) {
            if (!visibleNodes.getOrDefault(node, true)) continue;
            // A resized node nested inside another resized node would be placed twice, so this
            // case needs a full layout.
            for (final var other : resized)
                if (other != node && find(other, node)) return null;
            // Each step works on the tree returned by the previous one, so several resizes build
            // on each other.
            root = resizeAnimated(root, node);
            if (root == null) return null;
        }
        for (final var node : moved) {
            // Resized nodes were already placed at their new offset, and hidden nodes have no
            // geometry to move.
            if (resized.contains(node) || !visibleNodes.getOrDefault(node, true))
                continue;
            // Nodes that scroll or clip need a full relayout.
            if (node.scroll() || node.flag("clips_children", false))
                return null;
            // Nested moved nodes would have their parent's shift applied on top of their own, so
            // this case also needs a full layout.
            for (final var other : moved)
                if (other != node && find(other, node)) return null;
            // A node inside a resized subtree was already placed again by `resizeAnimated`.
            if (resized.stream().anyMatch(other -> find(other, node))) continue;
            // Nodes without a placement, such as stack panel children, have no recorded offset to
            // animate.
            final var old = placed.get(node);
            if (old == null) continue;
            // The new offset is resolved against the recorded parent size and node size, and the
            // shift is taken in clamped position space. For example, anchorX 10 with an old
            // offsetX of 5 gives 15; a new offsetX of 8 gives 18, so dx is 3.
            final var offsetX = offset(node, 0, old.parentWidth, old.size);
            final var offsetY = offset(node, 1, old.parentHeight, old.size);
            final var dx =
                position(old.anchorX + offsetX) -
                position(old.anchorX + old.offsetX);
            final var dy =
                position(old.anchorY + offsetY) -
                position(old.anchorY + old.offsetY);
            // The placement is updated so the next frame measures its shift from this offset, not
            // from the original one.
            placed.put(
                node,
                new Placement(
                    old.parentWidth,
                    old.parentHeight,
                    old.size,
                    old.anchorX,
                    old.anchorY,
                    offsetX,
                    offsetY
                )
            );
            // The cursor base offset must follow too, or `positionCursors` would undo the animated
            // move.
            final var cursor = cursorOffsets.get(node);
            if (cursor != null) cursorOffsets.put(
                node,
                new CursorOffset(cursor.placement, offsetX, offsetY)
            );
            if (dx == 0 && dy == 0) continue;
            final var oldBox = find(root, node);
            if (oldBox == null) return null;
            // The old box clip is passed as the parent clip, so clipping descendants get their
            // clips recomputed at the new position.
            root = replace(
                root,
                node,
                translated(oldBox, dx, dy, oldBox.clip)
            );
        }
        unpositioned = root;
        return reposition(pointer);
    }

    /**
     * Places one node again at a newly resolved size within its existing parent area and rebuilds
     * the parent's content size. This works only when nothing else depends on the node's size: the
     * parent must not be a stack, grid or scroll node, must not be sized by its children, and no
     * sibling may be sized relative to siblings. Returns null when any condition fails.
     */
    private Box resizeAnimated(final Box root, final NativeUiScene.Node node) {
        final var old = placed.get(node);
        final var parent = parent(root, node);
        if (old == null || parent == null) return null;
        final var container = parent.node;
        // Stack panels and grids position children by their sizes, scroll nodes derive scroll
        // ranges from content, and child-sized parents would change size themselves.
        if (
            container.type().equals("stack_panel") ||
            container.type().equals("grid") ||
            container.scroll() ||
            childDimension(container, 0) ||
            childDimension(container, 1)
        ) return null;
        // A sibling sized relative to its siblings would need to be measured again as well.
        if (
            container
                .children()
                .stream()
                .anyMatch(this::siblingDimension)
        ) return null;
        // Inheriting the largest sibling size ties this node to its siblings' sizes.
        if (
            node.flag("inherit_max_sibling_width", false) ||
            node.flag("inherit_max_sibling_height", false)
        ) return null;
        // `parentSized` ignores min and max bounds, so any bound forces a full layout.
        for (final var key : List.of("min_size", "max_size"))
            for (var axis = 0; axis < 2; axis++)
                if (dimensionValue(node, key, axis) != null) return null;
        // Only pixel and parent units can be resolved from the recorded parent size alone.
        final var width = parentSized(node, 0, old.parentWidth);
        final var height = parentSized(node, 1, old.parentHeight);
        if (Float.isNaN(width) || Float.isNaN(height)) return null;
        final var oldNode = find(root, node);
        if (oldNode == null) return null;
        // The parent origin is recovered by subtracting the clamped anchor plus offset from the
        // node's current position; for example, bounds.x 110 with anchorX 20 and offsetX 10 gives
        // a parent x of 80.
        final var x =
            oldNode.bounds.x -
            position(old.anchorX + old.offsetX);
        final var y =
            oldNode.bounds.y -
            position(old.anchorY + old.offsetY);
        final var parentBounds = new Rect(
            x,
            y,
            old.parentWidth,
            old.parentHeight
        );
        // Stale sizes and cursor offsets in the subtree are dropped, because `place` registers
        // fresh ones.
        forgetMeasurements(node);
        cursorOffsets.keySet().removeIf(
            cursor -> cursor == node || find(node, cursor)
        );
        final var replacement = place(
            node,
            parentBounds,
            new Size(width, height),
            parent.layer,
            parent.clip,
            scroll,
            container
        );
        // The parent is a plain container, for which `content` takes the largest child extent on
        // each axis, so the same rule is repeated here over the new children.
        final var children = parent.children
            .stream()
            .map(child -> child.node == node ? replacement : child)
            .toList();
        var contentWidth = 0f;
        var contentHeight = 0f;
        for (final var child : children) {
            contentWidth = Math.max(contentWidth, child.bounds.width);
            contentHeight = Math.max(contentHeight, child.bounds.height);
        }
        // The parent keeps its bounds, clip, viewport and layer; only its children and content
        // size change.
        return replace(
            root,
            container,
            new Box(
                container,
                parent.bounds,
                parent.clip,
                new Size(contentWidth, contentHeight),
                parent.scrollViewport,
                parent.layer,
                children
            )
        );
    }

    /**
     * Resolves the "size" value of one axis from the parent size alone, with every other input set
     * to 0. It returns UNSOLVED when size is absent, uses any unit besides pixels and parent, or
     * resolves to NaN; other results are clamped to the position range.
     */
    private float parentSized(
        final NativeUiScene.Node node,
        final int axis,
        final float parent
    ) {
        final var size = dimensionValue(node, "size", axis);
        if (size == null) return UNSOLVED;
        for (final var unit : NativeUiDimension.Unit.values())
            if (
                unit != NativeUiDimension.Unit.PIXELS &&
                unit != NativeUiDimension.Unit.PARENT &&
                size.uses(unit)
            ) return UNSOLVED;
        final var value = size.resolve(
            parent,
            0,
            0,
            0,
            0,
            0,
            0
        );
        return Float.isNaN(value) ? UNSOLVED : value > MAXIMUM_VALUE
            ? MAXIMUM_VALUE
            : Math.max(value, MINIMUM_VALUE);
    }

    /**
     * Depth-first search for the box whose direct child belongs to `target`; returns null when the
     * target is the root itself or absent.
     */
    private static Box parent(
        final Box root,
        final NativeUiScene.Node target
    ) {
        for (final var child : root.children) {
            if (child.node == target) return root;
            final var nested = parent(child, target);
            if (nested != null) return nested;
        }
        return null;
    }

    /**
     * Tells whether `target` is a strict descendant of `node` in the scene tree; a node is not its
     * own descendant.
     */
    private static boolean find(
        final NativeUiScene.Node node,
        final NativeUiScene.Node target
    ) {
        for (final var child : node.children())
            if (child == target || find(child, target)) return true;
        return false;
    }

    /**
     * Parent size, solved size, anchor point and offset used when a node was placed, so a new
     * offset can be turned into a shift.
     */
    private record Placement(
        float parentWidth,
        float parentHeight,
        Size size,
        float anchorX,
        float anchorY,
        float offsetX,
        float offsetY
    ) {}

    /**
     * True when the node or any descendant already has a cursor offset or would get one from the
     * current callback.
     */
    private boolean placesCursor(final NativeUiScene.Node node) {
        if (
            cursorOffsets.containsKey(node) ||
            placements.apply(node) != null
        ) return true;
        for (final var child : node.children())
            if (placesCursor(child)) return true;
        return false;
    }

    /**
     * Drops cached sizes of a node and its whole subtree, so every context is measured again.
     */
    private void forgetMeasurements(final NativeUiScene.Node node) {
        measured.remove(node);
        for (final var child : node.children())
            forgetMeasurements(child);
    }

    /**
     * Depth-first search by node identity; returns the first matching box or null.
     */
    private static Box find(final Box root, final NativeUiScene.Node node) {
        if (root.node == node) return root;
        for (final var child : root.children) {
            final var found = find(child, node);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Both sets are identity based, so equal size plus containment means they hold the same node
     * instances.
     */
    private static boolean sameNodes(
        final Set<NativeUiScene.Node> first,
        final Set<NativeUiScene.Node> second
    ) {
        return first.size() == second.size() &&
            first.stream().allMatch(second::contains);
    }

    /**
     * Collects the track panels to hide: a visible scroll node that has no forced scrollbar and a
     * maximum scroll of 0 requests its panel. This happens only when the panel and all four of its
     * named scroll parts resolve to boxes. Hidden subtrees are skipped entirely.
     */
    private void scrollVisibility(
        final Box box,
        final Set<NativeUiScene.Node> output
    ) {
        if (!visibleNodes.getOrDefault(box.node, true)) return;
        if (
            box.node.scroll() &&
            !box.node.flag("scrollbar_always_visible", false) &&
            NativeUiScroll.maximum(box) == 0
        ) {
            final var panel = NativeUiScroll.descendant(
                box,
                box.node.string("scroll_box_and_track_panel", "")
            );
            if (
                panel != null &&
                List.of(
                    "scroll_content",
                    "scroll_view_port",
                    "scrollbar_track",
                    "scrollbar_box"
                ).stream().allMatch(key ->
                    NativeUiScroll.descendant(
                        box,
                        box.node.string(key, "")
                    ) != null
                )
            ) output.add(panel.node);
        }
        for (final var child : box.children)
            scrollVisibility(child, output);
    }

    /**
     * Marks visibility top-down: a node is visible only if its parent is, its "visible" flag is
     * not false, it is not "ignored" and it is not a hidden scrollbar panel. A hidden node
     * therefore hides every descendant. Collection windows are registered in the same walk.
     */
    private void visibility(
        final NativeUiScene.Node node,
        final boolean parentVisible,
        final Set<NativeUiScene.Node> scrollbarHidden
    ) {
        final var visible =
            parentVisible &&
                node.flag("visible", true) &&
                !node.flag("ignored", false) &&
                !scrollbarHidden.contains(node);
        visibleNodes.put(node, visible);
        final var window = NativeUiCollectionWindow.from(node);
        if (window != null) windows.put(node, window);
        for (final var child : node.children())
            visibility(child, visible, scrollbarHidden);
    }

    /**
     * Root-level context: the given size serves as parent size and as default size, with no
     * sibling extent and no pins.
     */
    private Size measure(
        final NativeUiScene.Node node,
        final float width,
        final float height
    ) {
        return measure(
            node,
            new Measurement(width, height, 0, 0, width, height)
        );
    }

    /**
     * Measures one node in one context and caches the answer. Explicit sizes are resolved first so
     * children see the node's own size. Then children are measured, and each axis is resolved
     * again with child sums, maxima and measured fallbacks, then clamped by min and max and
     * overridden by pins. This repeats until both axes stop changing.
     */
    private Size measure(
        final NativeUiScene.Node node,
        final Measurement context
    ) {
        // Hidden nodes measure as empty and are not cached, since visibility is decided before
        // measuring.
        if (!visibleNodes.getOrDefault(node, true)) return EMPTY;
        final var cache = measured.computeIfAbsent(
            node,
            ignored -> new HashMap<>()
        );
        final var known = cache.get(context);
        if (known != null) return known;
        // Only cache misses count, so revisiting the same context is free while runaway recursion
        // stops once 65,536 cache misses are reached.
        if (++work > 65_536)
            throw new IllegalArgumentException(
                "Native UI layout exceeds work limits"
            );
        // Container types take their intrinsic size from the context default size rather than from
        // the metric source; a grid counts as one only without an item template.
        final var container =
            switch (node.type()) {
                case "screen",
                    "panel",
                    "input_panel",
                    "factory",
                    "collection_panel",
                    "scroll_view",
                    "scroll_track",
                    "scrollbar_box" -> true;
                case "grid" -> node.string("grid_item_template", "").isEmpty();
                case "button", "toggle", "edit_box" -> true;
                default -> false;
            };
        final var dynamic = node.type().equals("button") && node.has(
            "inventory_actions"
        );
        final var image = node.type().equals("image");
        final var imageRatio = image &&
            node.flag("default_size_scales_to_ratio", false);
        // Containers, buttons with inventory actions and images without a ratio use the context
        // default size; everything else asks the metric source.
        final var intrinsic = container || dynamic || image && !imageRatio
            ? new Size(context.defaultWidth, context.defaultHeight)
            : metrics.intrinsic(node);
        final var defaultWidth = defaultSize(node, 0);
        final var defaultHeight = defaultSize(node, 1);
        // A pin overrides everything. An axis sized by its children starts as NaN, because its
        // value is unknown until the children are measured.
        var width = pin(
            context.pinnedWidth,
            childDimension(node, 0) ? Float.NaN : intrinsic.width);
        var height = pin(
            context.pinnedHeight,
            childDimension(node, 1) ? Float.NaN : intrinsic.height);
        // Width and height depend on each other; iterate until they settle, at most three passes.
        for (var pass = 0; pass < 3; pass++) {
            final var previousWidth = width;
            final var previousHeight = height;
            // The first resolution uses zero child sums and maxima, so only explicit non-default
            // sizes are solved before the children see them.
            if (!defaultWidth && !childDimension(node, 0)) {
                width = dimension(
                    node,
                    "size",
                    0,
                    context,
                    width,
                    height,
                    0,
                    0,
                    intrinsic.width
                );
                width = pin(
                    context.pinnedWidth,
                    constrain(
                        node,
                        0,
                        width,
                        context,
                        width,
                        height,
                        0,
                        0
                    )
                );
            }
            if (!defaultHeight && !childDimension(node, 1)) {
                height = dimension(
                    node,
                    "size",
                    1,
                    context,
                    width,
                    height,
                    0,
                    0,
                    intrinsic.height
                );
                height = pin(
                    context.pinnedHeight,
                    constrain(
                        node,
                        1,
                        height,
                        context,
                        width,
                        height,
                        0,
                        0
                    )
                );
            }
            // Children are measured at the current width and height, then inactive button states
            // are blanked.
            final var children = activeState(
                node,
                children(node, width, height)
            );
            final var childContent = content(
                node,
                children,
                width,
                height
            );
            // A grid sums per-column and per-row maxima through `content`, while other nodes pass
            // plain sums of child widths and heights.
            final var sum = node
                .type()
                .equals("grid") ? childContent : new Size(
                    children
                        .stream()
                        .map(Size::width)
                        .reduce(0f, Float::sum),
                    children
                        .stream()
                        .map(Size::height)
                        .reduce(0f, Float::sum)
                );
            final var maxWidth = children
                .stream()
                .map(Size::width)
                .max(Float::compare)
                .orElse(0f);
            final var maxHeight = children
                .stream()
                .map(Size::height)
                .max(Float::compare)
                .orElse(0f);
            final var stack = node.type().equals("stack_panel");
            final var vertical = !node
                .string("orientation", "vertical")
                .equals("horizontal");
            // Fallback width handed to `dimension`. A ratio image with only height set keeps its
            // proportions; for example, intrinsic 32 by 16 with height 24 gives width 48. A
            // vertical stack falls back to its parent width, a horizontal stack to its children's
            // total, a templated grid to its content width, and others to the intrinsic width.
            final var measuredWidth = imageRatio &&
                defaultWidth &&
                !defaultHeight &&
                intrinsic.height > 0
                ? height * intrinsic.width / intrinsic.height
                : stack
                ? vertical ? context.width : childContent.width
                : node.type().equals("grid") && !node
                .string("grid_item_template", "").isEmpty()
                ? childContent.width
                : intrinsic.width;
            width = dimension(
                node,
                "size",
                0,
                context,
                width,
                height,
                sum.width,
                maxWidth,
                measuredWidth
            );
            width = pin(
                context.pinnedWidth,
                constrain(
                    node,
                    0,
                    width,
                    context,
                    width,
                    height,
                    sum.width,
                    maxWidth
                )
            );
            // Leaf content such as text gets its height from the metric source constrained to the
            // solved width; an unsolved width leaves the height unsolved.
            final var imageHeight = !container &&
                !dynamic &&
                !stack &&
                !image
                ? Float.isNaN(width)
                ? UNSOLVED
                : metrics.constrained(
                    node,
                    width
                ).height
                : intrinsic.height;
            // Mirrors the width fallback on the other axis; for example, a ratio image 32 by 16
            // with width 48 gets height 24.
            final var measuredHeight = imageRatio &&
                defaultHeight &&
                !defaultWidth &&
                intrinsic.width > 0
                ? width * intrinsic.height / intrinsic.width
                : stack
                ? vertical ? childContent.height : context.height
                : node.type().equals("grid") && !node
                .string("grid_item_template", "").isEmpty()
                ? childContent.height
                : imageHeight;
            height = dimension(
                node,
                "size",
                1,
                context,
                width,
                height,
                sum.height,
                maxHeight,
                measuredHeight
            );
            height = pin(
                context.pinnedHeight,
                constrain(
                    node,
                    1,
                    height,
                    context,
                    width,
                    height,
                    sum.height,
                    maxHeight
                )
            );
            // Float.compare treats NaN as equal to NaN, so an axis that stays unsolved still
            // counts as settled.
            if (
                Float.compare(width, previousWidth) == 0 &&
                Float.compare(height, previousHeight) == 0
            ) break;
        }
        final var size = new Size(width, height);
        // The result is cached even if it still holds NaN, because it is a property of this exact
        // context.
        cache.put(context, size);
        return size;
    }

    /**
     * Leaves non-buttons unchanged. For buttons, it gathers the state control names in the order
     * default, hover, pressed, locked without repeats, and picks the first one that has a visible
     * child of that name. For example, with default "d" hidden and hover "h" visible, "h" is
     * active and the sizes of the "d" and pressed children become empty.
     */
    private List<Size> activeState(
        final NativeUiScene.Node node,
        final List<Size> children
    ) {
        if (!node.type().equals("button")) return children;
        // Only the first visible state control takes up space; the other state controls measure as empty.
        final var states = new ArrayList<String>();
        // Repeated names are skipped so one control named by several states is checked once.
        for (final var key : List.of(
            "default_control",
            "hover_control",
            "pressed_control",
            "locked_control"
        )) {
            final var name = node.string(key, "");
            if (!name.isEmpty() && !states.contains(name)) states.add(name);
        }
        var active = (String) null;
        for (final var state : states) {
            for (final var child : node.children()) {
                if (
                    child.name().equals(state) &&
                    visibleNodes.getOrDefault(child, true)
                ) {
                    active = state;
                    break;
                }
            }
            if (active != null) break;
        }
        // With no visible state control every child keeps its size.
        if (active == null) return children;
        final var filtered = new ArrayList<>(children);
        // Sizes are indexed in child order, matching the list built by `children`.
        for (var i = 0; i < filtered.size(); i++) {
            final var child = node.children().get(i).name();
            if (
                states.contains(child) && !child.equals(active)
            ) filtered.set(i, EMPTY);
        }
        return filtered;
    }

    /**
     * True when size, min_size or max_size on the axis uses a children or max-child unit, which
     * means the node's size on that axis waits for its children.
     */
    private boolean childDimension(
        final NativeUiScene.Node node,
        final int axis
    ) {
        for (final var property : List.of("size", "min_size", "max_size")) {
            final var dimension = dimensionValue(node, property, axis);
            if (
                dimension != null &&
                (
                    dimension.uses(
                        NativeUiDimension.Unit.CHILDREN
                    ) ||
                        dimension.uses(
                            NativeUiDimension.Unit.MAX_CHILD
                        )
                )
            ) return true;
        }
        return false;
    }

    /**
     * An absent size counts as default, the same as one using the default unit.
     */
    private boolean defaultSize(final NativeUiScene.Node node, final int axis) {
        final var size = dimensionValue(node, "size", axis);
        return size == null || size.uses(NativeUiDimension.Unit.DEFAULT);
    }

    /**
     * Measures every child of a node at the given size in up to four steps. A base pass is
     * followed by a second pass for sibling-relative children. Stack panels then share leftover
     * space among fill children. Last, children that inherit the largest sibling size are pinned
     * to it. The returned list has one entry per child, in child order.
     */
    private List<Size> children(
        final NativeUiScene.Node node,
        final float width,
        final float height
    ) {
        final var sizes = new ArrayList<Size>();
        final var measurements = new ArrayList<Measurement>();
        final var grid = node.type().equals("grid") ? grid(node, width, height) : null;
        // Grid children default to one cell; for example, width 120 with 3 columns gives a default
        // width of 40.
        final var defaultWidth = grid == null ? width : width / grid.columns;
        final var defaultHeight = grid == null ? height : height / grid.rows;
        for (final var child : node.children()) {
            measurements.add(
                new Measurement(width, height, 0, 0, defaultWidth, defaultHeight)
            );
            sizes.add(measure(child, measurements.getLast()));
        }
        // Sibling-relative sizes are measured again once every sibling has a size.
        for (var i = 0; i < sizes.size(); i++) {
            // Sibling-relative children are measured again with the largest extent of their other
            // siblings.
            final var child = node.children().get(i);
            if (!siblingDimension(child)) continue;
            final var sibling = siblingExtent(node, sizes, i);
            measurements.set(
                i,
                new Measurement(
                    width,
                    height,
                    sibling.width,
                    sibling.height,
                    defaultWidth,
                    defaultHeight
                )
            );
            sizes.set(i, measure(child, measurements.get(i)));
        }
        // Fill children in a stack share what fixed children leave along the stack axis. For
        // example, a vertical stack 100 high with fixed children of 30 and 20 and two fill
        // children gives each fill child 25. Overflow clamps the share to 0, and hidden children
        // neither count as fills nor use space.
        if (node.type().equals("stack_panel")) {
            final var vertical = !node.string("orientation", "vertical").equals("horizontal");
            final var axis = vertical ? 1 : 0;
            var fixed = 0f;
            var fills = 0;
            for (var i = 0; i < sizes.size(); i++) {
                if (!visibleNodes.getOrDefault(node.children().get(i), true)) continue;
                if (fill(node.children().get(i), axis)) fills++;
                else fixed += vertical ? sizes.get(i).height : sizes.get(i).width;
            }
            if (fills > 0) {
                final var share = Math.max(0, (vertical ? height : width) - fixed) / fills;
                for (var i = 0; i < sizes.size(); i++) {
                    final var child = node.children().get(i);
                    if (!visibleNodes.getOrDefault(child, true) || !fill(child, axis)) continue;
                    final var sibling = siblingDimension(child) ? siblingExtent(node, sizes, i) : EMPTY;
                    // The cross axis gives each fill child the stack's full size, and the new size
                    // also becomes its default size.
                    final var childWidth = vertical ? width : share;
                    final var childHeight = vertical ? share : height;
                    measurements.set(i, new Measurement(
                        childWidth,
                        childHeight,
                        sibling.width,
                        sibling.height,
                        childWidth,
                        childHeight
                    ));
                    sizes.set(i, measure(child, measurements.get(i)));
                }
            }
        }
        inheritMaximumSiblingSizes(node, sizes, measurements);
        return sizes;
    }

    /**
     * Pins each flagged child, on its flagged axes, to the largest size among all siblings, itself
     * included. The snapshot makes every pin come from sizes taken before any inheritance, so
     * order does not matter. NaN sizes count as 0; for example, sibling widths 40, 60 and NaN pin
     * a flagged width of 40 to 60. A child whose own flagged size is NaN is not pinned on that
     * axis.
     */
    private void inheritMaximumSiblingSizes(
        final NativeUiScene.Node parent,
        final List<Size> sizes,
        final List<Measurement> environments
    ) {
        final var original = List.copyOf(sizes);
        for (var i = 0; i < original.size(); i++) {
            final var child = parent.children().get(i);
            if (!visibleNodes.getOrDefault(child, true)) continue;
            final var own = original.get(i);
            final var widths = child.flag("inherit_max_sibling_width", false) && !Float.isNaN(own.width);
            final var heights = child.flag("inherit_max_sibling_height", false) && !Float.isNaN(own.height);
            if (!widths && !heights) continue;
            var width = own.width;
            var height = own.height;
            for (final var sibling : original) {
                width = Math.max(width, stored(sibling.width));
                height = Math.max(height, stored(sibling.height));
            }
            final var context = environments.get(i);
            // The child keeps its original context and only adds pins, which `measure` applies
            // over every computed size.
            sizes.set(i, measure(child, new Measurement(
                context.width,
                context.height,
                context.siblingWidth,
                context.siblingHeight,
                context.defaultWidth,
                context.defaultHeight,
                widths ? width : Float.NaN,
                heights ? height : Float.NaN
            )));
        }
    }

    /**
     * A NaN pin means "not pinned", so the measured value passes through.
     */
    private static float pin(final float pinned, final float measured) {
        return Float.isNaN(pinned) ? measured : pinned;
    }

    /**
     * Largest width and height among a child's siblings, with the excluded child counted as empty.
     * Siblings sized by a leading sibling unit on an axis are left out on that axis, so
     * sibling-sized children never feed one another.
     */
    private Size siblingExtent(
        final NativeUiScene.Node parent,
        final List<Size> sizes,
        final int exclude
    ) {
        var width = 0f;
        var height = 0f;
        for (var j = 0; j < sizes.size(); j++) {
            final var sibling = parent.children().get(j);
            final var size = j == exclude ? EMPTY : sizes.get(j);
            if (!siblingSized(sibling, 0)) width = Math.max(width, size.width);
            if (!siblingSized(sibling, 1)) height = Math.max(height, size.height);
        }
        return new Size(width, height);
    }

    /**
     * True only when the size on the axis leads with the sibling unit; later sibling terms do not
     * count here.
     */
    private boolean siblingSized(
        final NativeUiScene.Node node,
        final int axis
    ) {
        final var size = dimensionValue(node, "size", axis);
        return size != null &&
            size.leadingUnit() == NativeUiDimension.Unit.SIBLING;
    }

    /**
     * True when the size on the axis uses the fill unit anywhere.
     */
    private boolean fill(
        final NativeUiScene.Node node,
        final int axis
    ) {
        final var size = dimensionValue(node, "size", axis);
        return size != null &&
            size.uses(NativeUiDimension.Unit.FILL);
    }

    /**
     * True when any of size, min_size or max_size on either axis uses the sibling unit.
     */
    private boolean siblingDimension(final NativeUiScene.Node node) {
        for (final var property : List.of("size", "min_size", "max_size"))
            for (var axis = 0; axis < 2; axis++) {
                final var dimension = dimensionValue(
                    node,
                    property,
                    axis
                );
                if (
                    dimension != null &&
                    dimension.uses(
                        NativeUiDimension.Unit.SIBLING
                    )
                ) return true;
            }
        return false;
    }

    /**
     * Natural content size from child sizes. A windowed grid requires every child to match the
     * window cell and multiplies the cell by columns and rows. Other grids add the largest width
     * per column and the largest height per row. Stack panels add children along their axis and
     * take the maximum across it, and all other nodes take the maximum on both axes.
     */
    private Size content(
        final NativeUiScene.Node node,
        final List<Size> children,
        final float parentWidth,
        final float parentHeight
    ) {
        var width = 0f;
        var height = 0f;
        final var vertical =
            !node
                .string("orientation", "vertical")
                .equals("horizontal");
        if (node.type().equals("grid")) {
            final var grid = grid(node, parentWidth, parentHeight);
            final var window = windows.get(node);
            // A windowed grid throws if any child differs from the window cell, since its content
            // size is derived from the cell alone.
            if (window != null) {
                for (final var child : children)
                    if (
                        child.width != window.cellWidth() ||
                        child.height != window.cellHeight()
                    ) throw new IllegalArgumentException(
                        "Native collection cell geometry changed"
                    );
                return new Size(
                    grid.columns * window.cellWidth(),
                    grid.rows * window.cellHeight()
                );
            }
            // For example, cells (0,0) of 10 by 5, (1,0) of 20 by 8 and (0,1) of 15 by 4 give
            // column widths 15 and 20 and row heights 8 and 4, so the content is 35 by 12.
            final var columns = new HashMap<Integer, Float>();
            final var rows = new HashMap<Integer, Float>();
            for (var i = 0; i < children.size(); i++) {
                final var cell = grid.position(node.children().get(i), i);
                final var column = cell[0];
                final var row = cell[1];
                columns.merge(column, children.get(i).width, Math::max);
                rows.merge(row, children.get(i).height, Math::max);
            }
            for (final var value : columns.values()) width += value;
            for (final var value : rows.values()) height += value;
        } else {
            for (final var child : children) {
                if (node.type().equals("stack_panel") && !vertical) width +=
                    child.width;
                else width = Math.max(width, child.width);
                if (
                    node.type().equals("stack_panel") && vertical
                ) height += child.height;
                else height = Math.max(height, child.height);
            }
        }
        return new Size(width, height);
    }

    /**
     * Places a node and its subtree inside the parent area and returns the box tree. It resolves
     * anchors and offsets, records placement and cursor data, narrows the clip for clipping or
     * scroll nodes, and lays children out according to the container type. A bound scroll content
     * subtree is shifted by the scroll amount, and the scrollbar thumb is resized when a scroll
     * model exists.
     */
    private Box place(
        final NativeUiScene.Node node,
        final Rect parentBounds,
        final Size measured,
        final float parentLayer,
        final Rect parentClip,
        final Map<NativeUiScene.Node, Float> scroll,
        final NativeUiScene.Node parentNode
    ) {
        // Geometry uses NaN as 0, while `measured` is passed on unchanged, so children see
        // unsolved axes in their contexts.
        final var size = stored(measured);
        // Hidden nodes still appear in the tree, with zero size at the parent origin, so `find`
        // and `replace` reach them. Their whole subtree is hidden as well, so no placements or
        // cursor offsets are recorded for it.
        if (!visibleNodes.getOrDefault(node, true)) {
            final var zero = new Rect(
                parentBounds.x,
                parentBounds.y,
                0,
                0
            );
            return new Box(
                node,
                zero,
                parentClip,
                EMPTY,
                zero,
                parentLayer,
                node
                    .children()
                    .stream()
                    .map(child ->
                        place(
                            child,
                            zero,
                            EMPTY,
                            parentLayer,
                            parentClip,
                            scroll,
                            node
                        )
                    )
                    .toList()
            );
        }
        // Children of a grid without an item template anchor at the top left by default.
        final var defaultAnchor = parentNode != null &&
            parentNode.type().equals("grid") &&
            parentNode.string(
                "grid_item_template",
                ""
            ).isEmpty()
            ? "top_left"
            : "center";
        // An unknown anchor name falls back to the default anchor for this parent.
        final var anchorFrom = anchor(
            node.string("anchor_from", defaultAnchor),
            defaultAnchor
        );
        final var anchorTo = anchor(
            node.string("anchor_to", defaultAnchor),
            defaultAnchor
        );
        final var parentStack = parentNode != null &&
            parentNode.type().equals("stack_panel");
        // Stack children use their anchors only when the stack asks for it.
        final var anchored = !parentStack || parentNode.flag(
            "use_child_anchors",
            false
        );
        // Offsets are ignored inside stack panels, since the stack cursor decides the position.
        final var offsetX = parentStack
            ? 0
            : offset(node, 0, parentBounds.width, size);
        final var offsetY = parentStack
            ? 0
            : offset(node, 1, parentBounds.height, size);
        // Aligns the anchorTo point of the node with the anchorFrom point of the parent. For
        // example, a parent 200 wide and a child 50 wide, both centered, give 100 - 25 = 75.
        final var anchorX = anchored
            ? parentBounds.width * anchorFrom[0] - size.width * anchorTo[0]
            : 0f;
        final var anchorY = anchored
            ? parentBounds.height * anchorFrom[1] - size.height * anchorTo[1]
            : 0f;
        // The combined anchor and offset are clamped before adding the parent origin.
        final var placedX = parentBounds.x +
            position(anchorX + offsetX);
        final var placedY = parentBounds.y +
            position(anchorY + offsetY);
        // Stack children get no placement, so `animate` leaves them alone and `resizeAnimated`
        // rejects them.
        if (!parentStack) placed.put(
            node,
            new Placement(
                parentBounds.width,
                parentBounds.height,
                size,
                anchorX,
                anchorY,
                offsetX,
                offsetY
            )
        );
        // The offset stored here is the base that cursor positioning later replaces.
        final var cursorPlacement = placements.apply(node);
        if (cursorPlacement != null) cursorOffsets.put(
            node,
            new CursorOffset(cursorPlacement, offsetX, offsetY)
        );
        final var bounds = new Rect(
            placedX,
            placedY,
            size.width,
            size.height
        );
        // The clip stored on the box is the region its children are confined to; only scroll and
        // clipping nodes narrow it.
        final var clip =
            node.scroll() || node.flag("clips_children", false)
                ? parentClip.intersect(bounds)
                : parentClip;
        // Children are measured in the same context the final pass of `measure` used, so settled
        // sizes come from the cache.
        final var childSizes = children(node, measured.width, measured.height);
        final var storedChildSizes = childSizes.stream().map(NativeUiLayout::stored).toList();
        final var natural = content(
            node,
            storedChildSizes,
            size.width,
            size.height
        );
        // Scroll nodes without a content binding scroll their own children; bound ones shift only
        // the named content box after placement.
        final var binding = node.string("scroll_content", "");
        final var horizontal = node
            .string("scroll_direction", "vertical")
            .equals("horizontal");
        // The scroll amount is clamped between 0 and content minus size; for example, content 300
        // and height 100 allow up to 200, so a requested 250 becomes 200 and a negative request
        // becomes 0.
        final var scrollAmount = node.scroll() &&
            binding.isEmpty()
            ? Math.clamp(
                scroll.getOrDefault(node, 0f),
                0,
                Math.max(
                    0,
                    horizontal
                        ? natural.width - size.width
                        : natural.height - size.height
                )
            )
            : 0f;
        final var packedScrollX = horizontal
            ? scrollAmount
            : 0.0f;
        final var packedScrollY = horizontal
            ? 0.0f
            : scrollAmount;
        // Layers accumulate down the tree, adding the node's own "layer" number to its parent's.
        final var layer = parentLayer + node.number("layer", 0);
        final var children = new ArrayList<Box>();
        var cursor = 0f;
        final var vertical =
            !node
                .string("orientation", "vertical")
                .equals("horizontal");
        // Non-grid nodes get a 1 by 1 grid, so these cell values only matter in the grid branch
        // below.
        final var grid = grid(node, size.width, size.height);
        final var cellWidth = size.width / grid.columns;
        // A grid sized by its children spreads its content height over the rows instead of its own
        // height.
        final var cellHeight = contentDimension(node, 1)
            ? natural.height / grid.rows
            : size.height / grid.rows;
        for (var i = 0; i < node.children().size(); i++) {
            final var source = node.children().get(i);
            final var childSize = storedChildSizes.get(i);
            final Rect area;
            // Stack children are placed one after another along the stack axis at full size on the
            // cross axis. Only visible children advance the cursor, so hidden ones sit at the
            // current position without taking space.
            if (node.type().equals("stack_panel")) {
                area = vertical
                    ? new Rect(
                        placedX - packedScrollX,
                        placedY + cursor - packedScrollY,
                        size.width,
                        childSize.height
                    )
                    : new Rect(
                        placedX + cursor - packedScrollX,
                        placedY - packedScrollY,
                        childSize.width,
                        size.height
                    );
                if (visibleNodes.getOrDefault(source, true)) cursor +=
                    vertical
                        ? childSize.height
                        : childSize.width;
            } else if (node.type().equals("grid")) {
                // Each child is offset to its cell; manual grids give the child the grid's full
                // size as its area, templated grids one cell.
                final var cell = grid.position(source, i);
                final var column = cell[0];
                final var row = cell[1];
                area = new Rect(
                    placedX + column * cellWidth - packedScrollX,
                    placedY + row * cellHeight - packedScrollY,
                    grid.manual ? size.width : cellWidth,
                    grid.manual ? size.height : cellHeight
                );
            } else {
                // Other containers give every child the node's full bounds as its parent area.
                area = new Rect(
                    placedX - packedScrollX,
                    placedY - packedScrollY,
                    size.width,
                    size.height
                );
            }
            // Children inherit this node's clip and layer, and they receive unstored sizes so
            // their own children keep NaN contexts.
            children.add(place(source, area, childSizes.get(i), layer, clip, scroll, node));
        }
        var viewport = bounds;
        var content = natural;
        // For bound scroll views, the content box is found by name without descending into nested
        // scroll nodes. The viewport comes from the named viewport box or from the node's bounds.
        // The scrolled extent is the larger of the content box's bounds and its own content size.
        if (node.scroll() && !binding.isEmpty()) {
            final var contentBox = descendant(children, binding);
            final var viewportBox = descendant(
                children,
                node.string("scroll_view_port", "")
            );
            if (contentBox != null) {
                viewport = viewportBox == null ? bounds : viewportBox.bounds;
                content = new Size(
                    Math.max(
                        contentBox.bounds.width,
                        contentBox.content.width
                    ),
                    Math.max(
                        contentBox.bounds.height,
                        contentBox.content.height
                    )
                );
                final var thumb = descendant(
                    children,
                    node.string("scrollbar_box", "")
                );
                // The scroll axis follows the thumb's "draggable" direction and is vertical when
                // there is no thumb.
                final var axisHorizontal =
                    thumb != null &&
                        thumb.node
                            .string(
                                "draggable",
                                "vertical"
                            )
                            .equals("horizontal");
                // Clamped like the unbound case, but against the viewport instead of the node's
                // size; for example, content 500 in a viewport of 200 allows up to 300.
                final var dynamicAmount = Math.clamp(
                    scroll.getOrDefault(node, 0f),
                    0,
                    Math.max(
                        0,
                        axisHorizontal
                            ? content.width - viewport.width
                            : content.height - viewport.height
                    )
                );
                // Scrolled content is clipped to the viewport as well as to the inherited clip.
                final var contentClip = clip.intersect(viewport);
                final var updated = new ArrayList<Box>();
                for (final var child : children) updated.add(
                    scrollContent(
                        child,
                        contentBox.node,
                        axisHorizontal ? -dynamicAmount : 0,
                        axisHorizontal ? 0 : -dynamicAmount,
                        contentClip
                    )
                );
                children.clear();
                children.addAll(updated);
            }
        }
        var box = new Box(
            node,
            bounds,
            clip,
            content,
            viewport,
            layer,
            List.copyOf(children)
        );
        // When the scroll helper yields a model, the thumb subtree is placed again inside the
        // model's thumb rectangle.
        if (node.scroll()) {
            final var model = NativeUiScroll.model(
                box,
                scroll.getOrDefault(node, 0f)
            );
            if (model != null) box = replace(
                box,
                model.originalThumb().node,
                resize(model.originalThumb(), model.thumb(), scroll)
            );
        }
        return box;
    }

    /**
     * Moves cursor-following boxes by the difference between the offset their placement now
     * reports and the base offset recorded at placement. It then recomputes clips down the tree,
     * because a moved ancestor changes the clips below it. `contentClips` carries a scroll view's
     * viewport clip down to its content box. Unchanged subtrees are returned as the same
     * instances.
     */
    private Box positionCursors(
        final Box box,
        final Rect parentBounds,
        final Rect inheritedClip,
        final Map<NativeUiScene.Node, Rect> contentClips
    ) {
        final var contentClip = contentClips.get(box.node);
        final var ancestorClip = contentClip == null
            ? inheritedClip
            : inheritedClip.intersect(contentClip);
        final var cursor = cursorOffsets.get(box.node);
        var result = box;
        if (cursor != null) {
            final var user = cursor.placement.offset(
                box.node,
                box.bounds,
                parentBounds,
                cursor.x,
                cursor.y
            );
            // The returned size's width and height are read as the new x and y offsets; for
            // example, a base x of 10 and a returned 25 shift the subtree right by 15.
            if (user != null) result = translated(
                result,
                user.width - cursor.x,
                user.height - cursor.y,
                ancestorClip
            );
        }
        final var bounds = result.bounds;
        final var clip =
            result.node.scroll() || result.node.flag(
                "clips_children",
                false
            )
                ? ancestorClip.intersect(bounds)
                : ancestorClip;
        // Scroll content is additionally clipped to the scroll viewport.
        if (result.node.scroll()) {
            // The content box is looked up by the node's "scroll_content" name and its clip is
            // recorded before the children are visited.
            final var content = descendant(
                result.children,
                result.node.string("scroll_content", "")
            );
            if (content != null) contentClips.put(
                content.node,
                clip.intersect(result.scrollViewport)
            );
        }
        // A box is rebuilt only when its own clip changed or any child was rebuilt.
        var changed = !clip.equals(result.clip);
        final var children = new ArrayList<Box>(result.children.size());
        for (final var child : result.children) {
            final var positioned = positionCursors(
                child,
                bounds,
                clip,
                contentClips
            );
            changed |= positioned != child;
            children.add(positioned);
        }
        if (!changed) return result;
        return new Box(
            result.node,
            bounds,
            clip,
            result.content,
            result.scrollViewport,
            result.layer,
            List.copyOf(children)
        );
    }

    /**
     * A cursor placement with the base x and y offsets its node was placed with.
     */
    private record CursorOffset(
        NativeUiCursorPlacement placement,
        float x,
        float y
    ) {}

    /**
     * Measures a box's children again against the given bounds and places them inside it,
     * recomputing the content size. The box keeps its clip and layer, while its scroll viewport
     * becomes the new bounds. The box itself is not moved; callers pass the bounds it should
     * occupy.
     */
    private Box resize(
        final Box box,
        final Rect bounds,
        final Map<NativeUiScene.Node, Float> scroll
    ) {
        final var sizes = children(
            box.node,
            bounds.width,
            bounds.height
        );
        final var children = new ArrayList<Box>();
        for (var i = 0; i < sizes.size(); i++) children.add(
            place(
                box.node.children().get(i),
                bounds,
                sizes.get(i),
                box.layer,
                box.clip,
                scroll,
                box.node
            )
        );
        return new Box(
            box.node,
            bounds,
            box.clip,
            content(
                box.node,
                sizes.stream().map(NativeUiLayout::stored).toList(),
                bounds.width,
                bounds.height
            ),
            bounds,
            box.layer,
            List.copyOf(children)
        );
    }

    /**
     * Path-copying replacement: only boxes on the way to the target are rebuilt and untouched
     * subtrees are shared. If the target is absent, the same root instance is returned.
     */
    private static Box replace(
        final Box root,
        final NativeUiScene.Node target,
        final Box replacement
    ) {
        if (root.node == target) return replacement;
        var children = (ArrayList<Box>) null;
        for (var i = 0; i < root.children.size(); i++) {
            final var child = root.children.get(i);
            final var changed = replace(child, target, replacement);
            // Identity comparison detects branches that did not contain the target.
            if (changed == child) continue;
            if (children == null) children = new ArrayList<>(root.children);
            children.set(i, changed);
        }
        return children == null
            ? root
            : new Box(
                root.node,
                root.bounds,
                root.clip,
                root.content,
                root.scrollViewport,
                root.layer,
                List.copyOf(children)
            );
    }

    /**
     * Depth-first search by node name. An empty name finds nothing, and the search does not enter
     * nested scroll nodes, though a scroll node itself can match.
     */
    private static Box descendant(
        final List<Box> children,
        final String name
    ) {
        if (name.isEmpty()) return null;
        for (final var child : children) {
            if (child.node.name().equals(name)) return child;
            if (child.node.scroll()) continue;
            final var nested = descendant(child.children, name);
            if (nested != null) return nested;
        }
        return null;
    }

    /**
     * Rebuilds the tree, shifting only the target subtree by the scroll delta and clipping it to
     * the scroll clip; every other box is copied with the same geometry.
     */
    private static Box scrollContent(
        final Box root,
        final NativeUiScene.Node target,
        final float dx,
        final float dy,
        final Rect scrollClip
    ) {
        if (root.node == target)
            return translated(root, dx, dy, scrollClip);
        return new Box(
            root.node,
            root.bounds,
            root.clip,
            root.content,
            root.scrollViewport,
            root.layer,
            root.children
                .stream()
                .map(child ->
                    scrollContent(
                        child,
                        target,
                        dx,
                        dy,
                        scrollClip
                    )
                )
                .toList()
        );
    }

    /**
     * Shifts a subtree's bounds and scroll viewports by dx and dy, and recomputes each clip from
     * the new parent clip. Content size and layer do not change.
     */
    private static Box translated(
        final Box root,
        final float dx,
        final float dy,
        final Rect parentClip
    ) {
        final var bounds = new Rect(
            root.bounds.x + dx,
            root.bounds.y + dy,
            root.bounds.width,
            root.bounds.height
        );
        final var clip =
            root.node.scroll() || root.node.flag("clips_children", false)
                ? parentClip.intersect(bounds)
                : parentClip;
        final var viewport = new Rect(
            root.scrollViewport.x + dx,
            root.scrollViewport.y + dy,
            root.scrollViewport.width,
            root.scrollViewport.height
        );
        return new Box(
            root.node,
            bounds,
            clip,
            root.content,
            viewport,
            root.layer,
            root.children
                .stream()
                .map(child -> translated(child, dx, dy, clip))
                .toList()
        );
    }

    /**
     * Clamps a size by the resolved min_size and max_size, which default to the full position
     * range when absent. Max is applied first; for example, with min 60 and max 80, a size of 50
     * becomes 60 and a size of 90 becomes 80.
     */
    private float constrain(
        final NativeUiScene.Node node,
        final int axis,
        final float size,
        final Measurement environment,
        final float width,
        final float height,
        final float content,
        final float maximum
    ) {
        final var minimum = bound(
            node,
            "min_size",
            axis,
            environment,
            width,
            height,
            content,
            maximum,
            MINIMUM_VALUE
        );
        final var upper = bound(
            node,
            "max_size",
            axis,
            environment,
            width,
            height,
            content,
            maximum,
            MAXIMUM_VALUE
        );
        // An unsolved size or bound leaves the result unsolved.
        if (
            Float.isNaN(size) || Float.isNaN(minimum) || Float.isNaN(upper)
        ) return UNSOLVED;
        // When min exceeds max, a size above max returns max and any other size returns min.
        return size > upper ? upper : Math.max(size, minimum);
    }

    /**
     * A bound that is absent or has no terms is replaced by the given fallback extreme.
     */
    private float bound(
        final NativeUiScene.Node node,
        final String property,
        final int axis,
        final Measurement environment,
        final float width,
        final float height,
        final float content,
        final float maximum,
        final float fallback
    ) {
        final var dimension = dimensionValue(
            node,
            property,
            axis
        );
        if (dimension == null || !dimension.hasTerms()) return fallback;
        return dimension(
            node,
            property,
            axis,
            environment,
            width,
            height,
            content,
            maximum,
            fallback
        );
    }

    /**
     * Resolves a node property on one axis, using the context's parent size and sibling extent for
     * that axis, plus child sum, child maximum and current width and height. An absent property
     * returns the fallback unchanged.
     */
    private float dimension(
        final NativeUiScene.Node node,
        final String property,
        final int axis,
        final Measurement environment,
        final float width,
        final float height,
        final float content,
        final float maximum,
        final float fallback
    ) {
        final var dimension = dimensionValue(
            node,
            property,
            axis
        );
        if (dimension == null) return fallback;
        final var parentSize = axis == 0
            ? environment.width
            : environment.height;
        final var sibling = axis == 0
            ? environment.siblingWidth
            : environment.siblingHeight;
        return dimension.resolve(
            parentSize,
            content,
            maximum,
            width,
            height,
            sibling,
            fallback
        );
    }

    /**
     * Evaluates a raw JSON dimension with the parent size also used as default width and height,
     * the maximum also used as sibling extent, and a fallback of 0. The result goes through
     * `bounded`, so it throws beyond LIMIT and never returns a negative value.
     */
    public static float dimension(
        final JsonElement value,
        final float parent,
        final float content,
        final float maximum
    ) {
        return dimension(
            value,
            parent,
            content,
            maximum,
            parent,
            parent,
            maximum,
            0
        );
    }

    private static float dimension(
        final JsonElement element,
        final float parent,
        final float children,
        final float maxChild,
        final float defaultWidth,
        final float defaultHeight,
        final float sibling,
        final float fallback
    ) {
        return bounded(
            evaluatedDimension(
                element,
                parent,
                children,
                maxChild,
                defaultWidth,
                defaultHeight,
                sibling,
                fallback
            )
        );
    }

    /**
     * Parses the raw element and resolves it with the given inputs, without any limit check.
     */
    private static float evaluatedDimension(
        final JsonElement element,
        final float parent,
        final float children,
        final float maxChild,
        final float defaultWidth,
        final float defaultHeight,
        final float sibling,
        final float fallback
    ) {
        return NativeUiDimension.parse(element).resolve(
            parent,
            children,
            maxChild,
            defaultWidth,
            defaultHeight,
            sibling,
            fallback
        );
    }

    /**
     * Resolves the "offset" property on one axis against the parent size, with the node's own size
     * as default width and height; no offset means 0.
     */
    private float offset(
        final NativeUiScene.Node node,
        final int axis,
        final float parent,
        final Size size
    ) {
        final var dimension = dimensionValue(
            node,
            "offset",
            axis
        );
        return dimension == null
            ? 0
            : dimension.resolve(
                parent,
                0,
                0,
                size.width,
                size.height,
                0,
                0
            );
    }

    private static float position(final float offset) {
        // Clamp positions to the supported coordinate range.
        return offset > MAXIMUM_VALUE
            ? MAXIMUM_VALUE
            : Math.max(offset, MINIMUM_VALUE);
    }

    /**
     * True when "size" on the axis uses a children or max-child unit; unlike `childDimension`, min
     * and max bounds are ignored.
     */
    private boolean contentDimension(
        final NativeUiScene.Node node,
        final int axis
    ) {
        final var dimension = dimensionValue(
            node,
            "size",
            axis
        );
        return dimension != null && (
            dimension.uses(
                NativeUiDimension.Unit.CHILDREN
            ) ||
                dimension.uses(
                    NativeUiDimension.Unit.MAX_CHILD
                )
        );
    }

    /**
     * Reads one numeric component of a JSON array property. A missing key, a non-array or an array
     * too short for the axis gives the fallback, while a non-finite value or one beyond LIMIT
     * throws.
     */
    public static float vector(
        final NativeUiScene.Node node,
        final String key,
        final int axis,
        final float fallback
    ) {
        final var element = node.get(key);
        if (
            element == null ||
            !element.isJsonArray() ||
            element.getAsJsonArray().size() <= axis
        ) return fallback;
        final var result = element
            .getAsJsonArray()
            .get(axis)
            .getAsFloat();
        if (!Float.isFinite(result) || Math.abs(result) > LIMIT)
            throw new IllegalArgumentException("Invalid native UI vector");
        return result;
    }

    /**
     * Rejects non-finite values and magnitudes above LIMIT, then raises negatives to 0; for
     * example, -5 becomes 0.
     */
    private static float bounded(float value) {
        if (!Float.isFinite(value) || Math.abs(value) > LIMIT)
            throw new IllegalArgumentException(
                "Native UI dimension exceeds layout limits"
            );
        return Math.max(0, value);
    }

    /**
     * Derives a grid's column and row count. A grid without an item template is manual and needs
     * declared non-zero dimensions. A templated grid without declared dimensions may rescale to
     * fit the parent. Templated grids then grow along the non-fill axis to hold every item.
     * Non-grid nodes get a 1 by 1 grid.
     */
    private Grid grid(
        final NativeUiScene.Node node,
        final float parentWidth,
        final float parentHeight
    ) {
        if (!node.type().equals("grid")) return new Grid(1, 1, true, false, false, false);
        final var horizontal = !node
            .string("grid_fill_direction", "horizontal")
            .equals("vertical");
        final var window = windows.get(node);
        // A collection window supplies the item count in place of the child count.
        final var count = window == null
            ? node.children().size()
            : window.size();
        if (count > 8_192) throw new IllegalArgumentException(
            "Native grid exceeds child limits"
        );
        final var declared = node.has("grid_dimensions");
        final var rescale = node.string("grid_rescaling_type", "none");
        final var manual = node.string("grid_item_template", "").isEmpty();
        final var storedColumns = gridCapacity(node, 0, manual);
        final var storedRows = gridCapacity(node, 1, manual);
        if (manual && (storedColumns == 0 || storedRows == 0)) {
            throw new IllegalArgumentException(
                "Unsupported zero-capacity manual native grid"
            );
        }
        final var rescaled = !declared &&
            !manual &&
            (rescale.equals("horizontal") || rescale.equals("vertical"));
        var columns = storedColumns;
        var rows = storedRows;
        // Reject manual positions whose cell index overflows an int.
        if (manual) for (final var child : node.children()) {
            // The flat index is columns times row plus column; for example, column 2 in row 3 of a
            // 5-column grid is index 17.
            final var cell = gridPosition(child);
            try {
                Math.addExact(Math.multiplyExact(columns, cell[1]), cell[0]);
            } catch (final ArithmeticException exception) {
                throw new IllegalArgumentException(
                    "Native grid index exceeds its range",
                    exception
                );
            }
        }
        if (rescaled) {
            // Rescaled grids fit as many cells of the largest child as the parent allows.
            var width = 0f;
            // The widest and tallest child, each measured at the parent size, set the cell size
            // that is fitted.
            var height = 0f;
            for (final var child : node.children()) {
                final var childSize = measure(
                    child,
                    parentWidth,
                    parentHeight
                );
                width = Math.max(width, childSize.width);
                height = Math.max(height, childSize.height);
            }
            // nextUp before floor keeps an exact quotient such as 6/6 at 6.
            if (rescale.equals("horizontal")) {
                // For example, a parent 130 wide and a widest child of 40 give 3.25, so 3 columns;
                // 7 items then need 3 rows. Columns are kept between 1 and 128.
                columns = width > 0
                    ? Math.clamp(
                        (int) Math.floor(
                            Math.nextUp(parentWidth / width)
                        ),
                        1,
                        128
                    )
                    : 1;
                rows = Math.max(
                    1,
                    (int) Math.ceilDiv((long) count, columns)
                );
            } else {
                // Rows are kept between 1 and 4,096, and columns are then derived from the item
                // count.
                rows = height > 0
                    ? Math.clamp(
                        (int) Math.floor(
                            Math.nextUp(parentHeight / height)
                        ),
                        1,
                        4_096
                    )
                    : 1;
                columns = Math.max(
                    1,
                    (int) Math.ceilDiv((long) count, rows)
                );
            }
        }
        // Templated grids grow the axis that is not filled first; for example, declared dimensions
        // of 4 by 1 with 10 items filled horizontally give 3 rows.
        if (!manual) {
            if (horizontal) rows = Math.max(
                rows,
                (int) Math.ceilDiv((long) count, columns)
            );
            else columns = Math.max(columns, (int) Math.ceilDiv((long) count, rows));
        }
        return new Grid(
            columns,
            rows,
            horizontal,
            rescaled,
            manual,
            window != null
        );
    }

    /**
     * Reads one declared grid dimension. Without a declaration, manual grids get 0 (which `grid`
     * rejects) and templated grids get 1. A declaration must be an array of two numbers, each an
     * exact non-negative int, so 3.0 is accepted and 2.5 throws. Templated grids are raised to at
     * least 1.
     */
    private static int gridCapacity(
        final NativeUiScene.Node node,
        final int axis,
        final boolean manual
    ) {
        final var dimensions = node.get("grid_dimensions");
        if (dimensions == null)
            return manual
                ? 0
                : 1;
        if (
            !dimensions.isJsonArray() ||
            dimensions.getAsJsonArray().size() != 2
        ) throw new IllegalArgumentException(
            "Invalid native grid capacity"
        );
        final var value = dimensions
            .getAsJsonArray()
            .get(axis);
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber())
            throw new IllegalArgumentException(
                "Invalid native grid capacity"
            );
        final int result;
        try {
            result = value.getAsBigDecimal().intValueExact();
        } catch (final ArithmeticException exception) {
            throw new IllegalArgumentException(
                "Invalid native grid capacity",
                exception
            );
        }
        if (result < 0) throw new IllegalArgumentException(
            "Invalid native grid capacity"
        );
        return manual ? result : Math.max(1, result);
    }

    /**
     * Reads a child's declared cell as column and row, defaulting to 0 and 0. Each coordinate must
     * be an exact non-negative int.
     */
    private static int[] gridPosition(final NativeUiScene.Node node) {
        final var position = node.get("grid_position");
        if (position == null)
            return new int[] { 0, 0 };
        if (
            !position.isJsonArray() || position.getAsJsonArray().size() != 2
        ) throw new IllegalArgumentException(
            "Invalid native grid position"
        );
        final var result = new int[2];
        for (var i = 0; i < result.length; i++) {
            final var coordinate = position.getAsJsonArray().get(i);
            if (
                !coordinate.isJsonPrimitive() ||
                !coordinate.getAsJsonPrimitive().isNumber()
            ) throw new IllegalArgumentException(
                "Invalid native grid position"
            );
            try {
                result[i] = coordinate.getAsBigDecimal().intValueExact();
            } catch (final ArithmeticException exception) {
                throw new IllegalArgumentException(
                    "Invalid native grid position",
                    exception
                );
            }
            if (result[i] < 0) throw new IllegalArgumentException(
                "Invalid native grid position"
            );
        }
        return result;
    }

    /**
     * Solved grid shape; `position` maps a child to its column and row from this shape.
     */
    private record Grid(
        int columns,
        int rows,
        boolean horizontal,
        boolean rescaled,
        boolean manual,
        boolean windowed
    ) {
        /**
         * Manual grids use the declared cell. Windowed grids use the child's "collection_index"
         * instead of its list index. Horizontal fill is row-major and vertical fill is
         * column-major; for example, index 7 with 3 columns gives column 1 and row 2, while index
         * 7 with 3 rows gives column 2 and row 1.
         */
        int[] position(
            final NativeUiScene.Node child,
            final int index
        ) {
            if (manual) return gridPosition(child);
            final var compact = windowed
                ? child
                    .get(
                        "collection_index"
                    )
                    .getAsInt()
                : index;
            return horizontal
                ? new int[] {
                    compact % columns,
                    compact / columns
                }
                : new int[] {
                    compact / rows,
                    compact % rows
                };
        }
    }

    /**
     * Maps an anchor name to fractions of width and height. An unknown name uses the fallback, and
     * an unknown fallback uses center, so the recursion ends after at most two steps.
     */
    private static float[] anchor(
        final String value,
        final String fallback
    ) {
        return switch (value) {
            case "top_left" -> new float[] { 0, 0 };
            case "top_middle" -> new float[] { .5f, 0 };
            case "top_right" -> new float[] { 1, 0 };
            case "left_middle" -> new float[] { 0, .5f };
            case "center" -> new float[] { .5f, .5f };
            case "right_middle" -> new float[] { 1, .5f };
            case "bottom_left" -> new float[] { 0, 1 };
            case "bottom_middle" -> new float[] { .5f, 1 };
            case "bottom_right" -> new float[] { 1, 1 };
            default -> anchor(fallback, "center");
        };
    }

    /**
     * Size source for leaf content that is not laid out from its children.
     */
    public interface Metrics {
        Size intrinsic(NativeUiScene.Node node);

        /**
         * Leaf height for a solved width; the default ignores the width and returns the intrinsic
         * size.
         */
        default Size constrained(
            final NativeUiScene.Node node,
            final float width
        ) {
            return intrinsic(node);
        }
    }

    /**
     * Measuring context and cache key. Record equality compares float components with
     * Float.compare, so contexts holding NaN pins or NaN parent sizes still match cached entries.
     */
    private record Measurement(
        float width,
        float height,
        float siblingWidth,
        float siblingHeight,
        float defaultWidth,
        float defaultHeight,
        float pinnedWidth,
        float pinnedHeight
    ) {
        /**
         * Context with no pins: both pinned sizes are left unsolved.
         */
        Measurement(
            final float width,
            final float height,
            final float siblingWidth,
            final float siblingHeight,
            final float defaultWidth,
            final float defaultHeight
        ) {
            this(
                width,
                height,
                siblingWidth,
                siblingHeight,
                defaultWidth,
                defaultHeight,
                UNSOLVED,
                UNSOLVED
            );
        }
    }

    /**
     * Returns the same instance when both axes are solved and otherwise a copy with NaN replaced
     * by 0.
     */
    private static Size stored(final Size size) {
        return Float.isNaN(size.width) || Float.isNaN(size.height)
            ? new Size(stored(size.width), stored(size.height))
            : size;
    }

    private static float stored(final float value) {
        return Float.isNaN(value) ? 0 : value;
    }

    /**
     * Width and height pair; either value may be NaN while a size is unsolved.
     */
    public record Size(float width, float height) {}

    /**
     * One solved node: its bounds, the clip applied to it and its children, its natural content
     * size, the viewport its scroll content is measured against, its accumulated layer and its
     * child boxes in child order.
     */
    public record Box(
        NativeUiScene.Node node,
        Rect bounds,
        Rect clip,
        Size content,
        Rect scrollViewport,
        float layer,
        List<Box> children
    ) {
        /**
         * The part of the box that survives its clip, possibly with zero size.
         */
        public Rect visibleBounds() {
            return bounds.intersect(clip);
        }
    }

    public record Rect(float x, float y, float width, float height) {
        /**
         * Overlap of two rectangles with sizes clamped at 0; for example, (0,0,10,10) with
         * (20,0,5,5) gives (20,0,0,5).
         */
        public Rect intersect(final Rect other) {
            final var left = Math.max(x, other.x);
            final var top = Math.max(y, other.y);
            return new Rect(
                left,
                top,
                Math.max(
                    0,
                    Math.min(x + width, other.x + other.width) - left
                ),
                Math.max(
                    0,
                    Math.min(y + height, other.y + other.height) - top
                )
            );
        }

        /**
         * Half-open test: the left and top edges are inside, the right and bottom edges are not.
         */
        public boolean contains(final double px, final double py) {
            return px >= x &&
                py >= y &&
                px < x + width &&
                py < y + height;
        }
    }
}
