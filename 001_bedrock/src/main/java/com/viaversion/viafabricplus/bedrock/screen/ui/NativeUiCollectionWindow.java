/*
 * Reads a grid's collection window from node properties and rejects it unless the grid's cells
 * match its index list exactly. The visible methods then walk a layout box tree, narrowing a clip
 * rectangle through scroll viewports and clipping parents. For each windowed grid they compute the
 * range of cell indices to keep, at row granularity with one extra row on each side. When the
 * focused cell lies outside that range, they also add a retained range around it. The results are
 * keyed by window key, and a key that appears twice throws.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.draberia.viabedrock.api.resourcepack.ui.UiBindings;

/** A windowed grid collection: the visible cell range plus the rows kept around the focused cell. */
public record NativeUiCollectionWindow(String key, int size, UiBindings.Window range, float cellWidth, float cellHeight) {
    public static NativeUiCollectionWindow from(final NativeUiScene.Node source) {
        // A node without a window key yields null; every other invalid property throws
        // IllegalArgumentException, and the retained start and count default to 0.
        if (!source.has("collection_window_key")) return null;
        final String windowKey = source.string("collection_window_key", "");
        final int collectionSize = integer(source.get("collection_size"));
        final int start = integer(source.get("collection_start"));
        final int count = integer(source.get("collection_count"));
        final int retainedStart = source.has("collection_retained_start") ? integer(source.get("collection_retained_start")) : 0;
        final int retainedCount = source.has("collection_retained_count") ? integer(source.get("collection_retained_count")) : 0;
        // The cell size defaults to 0 on each axis, and the validation below rejects 0.
        final float cellWidth = NativeUiLayout.vector(source, "collection_cell_size", 0, 0f);
        final float cellHeight = NativeUiLayout.vector(source, "collection_cell_size", 1, 0f);
        // Only horizontally rescaling grids without fixed dimensions are windowed.
        if (!source.type().equals("grid") || !source.string("grid_rescaling_type", "").equals("horizontal")
            || source.string("grid_fill_direction", "horizontal").equals("vertical") || source.has("grid_dimensions")
            || windowKey.isEmpty() || windowKey.length() > 16384 || collectionSize < 1 || collectionSize > 8192
            || start < 0 || start >= collectionSize || count < 1 || count > collectionSize - start
            || cellWidth <= 0f || cellHeight <= 0f || retainedStart < 0 || retainedStart >= collectionSize
            || retainedCount < 0 || retainedCount > collectionSize - retainedStart) {
            throw new IllegalArgumentException("Invalid native collection window");
        }
        final UiBindings.Window window = new UiBindings.Window(start, count, retainedStart, retainedCount);
        final List<Integer> indices = window.indices(collectionSize);
        // The node's children must line up one-to-one, in order, with the window's indices, each
        // child carrying the matching collection_index.
        if (indices.size() != source.children().size()) {
            throw new IllegalArgumentException("Native collection window lost its cell views");
        }
        for (int child = 0; child < source.children().size(); child++) {
            if (integer(source.children().get(child).get("collection_index")) != indices.get(child)) {
                throw new IllegalArgumentException("Native collection window lost its source index");
            }
        }
        return new NativeUiCollectionWindow(windowKey, collectionSize, window, cellWidth, cellHeight);
    }

    private static int integer(final JsonElement value) {
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException("Invalid native collection window integer");
        }
        try {
            // Only numbers with an exact int value pass: 2.0 gives 2, while 2.5 or a value beyond
            // the int range throws.
            return value.getAsBigDecimal().intValueExact();
        } catch (final ArithmeticException exception) {
            throw new IllegalArgumentException("Invalid native collection window integer", exception);
        }
    }

    public static Map<String, UiBindings.Window> visible(final NativeUiLayout.Box tree) {
        // Without a focused node, no retained range is ever produced.
        return visible(tree, null);
    }

    public static Map<String, UiBindings.Window> visible(final NativeUiLayout.Box tree, final NativeUiScene.Node actuallyFocused) {
        return visible(tree, actuallyFocused, NativeUiCollectionWindow::from);
    }

    public static Map<String, UiBindings.Window> visible(final NativeUiLayout.Box tree, final NativeUiScene.Node actuallyFocused,
                                                         final Function<NativeUiScene.Node, NativeUiCollectionWindow> windows) {
        final Map<String, UiBindings.Window> result = new HashMap<>();
        collect(tree, actuallyFocused, windows, result, null);
        // The windows function lets callers replace from; it may return null to skip a node, and
        // the returned map cannot be modified.
        return Map.copyOf(result);
    }

    // A scroll viewport starts or narrows the visible region; a clipping parent only narrows an existing one.
    private static void collect(final NativeUiLayout.Box box, final NativeUiScene.Node focused,
                                final Function<NativeUiScene.Node, NativeUiCollectionWindow> windows,
                                final Map<String, UiBindings.Window> result, NativeUiLayout.Rect clip) {
        if (box.node().scroll()) {
            final NativeUiLayout.Rect viewport = box.bounds().intersect(box.scrollViewport());
            clip = clip == null ? viewport : clip.intersect(viewport);
        } else if (clip != null && box.node().flag("clips_children", false)) {
            clip = clip.intersect(box.bounds());
        }

        final NativeUiCollectionWindow window = box.node().has("collection_window_key") ? windows.apply(box.node()) : null;
        if (window != null) {
            // Without an enclosing clip, the box's own visible bounds decide which rows are kept.
            final NativeUiLayout.Rect retain = clip == null ? box.visibleBounds() : box.bounds().intersect(clip);
            // For example, a width of 250 and a cellWidth of 60 give 4 columns; a size of 10 then
            // gives 3 rows.
            final int columns = Math.clamp((int) Math.floor(box.bounds().width() / window.cellWidth), 1, 128);
            final int rows = Math.ceilDiv(window.size, columns);
            // The row range is widened by one row above and one below, and the end is exclusive.
            // For example, with the box at y=0, retain y=130, height 100 and cellHeight 60:
            // minimumRow=floor(130/60)-1=1 and maximumRow=min(ceil(230/60)+1, 3)=3, which gives
            // indices 4 to 10.
            final int minimumRow = (int) Math.clamp(Math.floor(((double) retain.y() - box.bounds().y()) / window.cellHeight) - 1D, 0D, rows - 1D);
            final int maximumRow = (int) Math.clamp(Math.ceil(((double) retain.y() + retain.height() - box.bounds().y()) / window.cellHeight) + 1D, minimumRow + 1D, (double) rows);
            // An empty retain area collapses the window to index 0 alone (start 0, end 1).
            final int visibleStart = retain.width() <= 0f || retain.height() <= 0f ? 0 : Math.min(window.size - 1, minimumRow * columns);
            final int visibleEnd = retain.width() <= 0f || retain.height() <= 0f ? 1 : Math.min(window.size, maximumRow * columns);
            int retainedStart = 0;
            int retainedCount = 0;

            // The focused node counts only if it lies inside this grid's node subtree.
            if (focused != null && focused.has("collection_index") && contains(box.node(), focused)) {
                final int focusedIndex = integer(focused.get("collection_index"));
                if (focusedIndex >= 0 && focusedIndex < window.size) {
                    final int focusedRow = focusedIndex / columns;
                    // The candidate covers the focused row and one row on each side, and is kept
                    // only when it reaches outside the visible range. For example, with 4 columns,
                    // focused index 1 and a visible range of 4 to 10, the candidate is 0 to 8,
                    // giving retained start 0 and count 8.
                    final int candidateStart = Math.max(0, focusedRow - 1) * columns;
                    final int candidateEnd = Math.min(window.size, (focusedRow + 2) * columns);
                    if (candidateStart < visibleStart || candidateEnd > visibleEnd) {
                        retainedStart = candidateStart;
                        retainedCount = candidateEnd - candidateStart;
                    }
                }
            }

            // The count is at least 1; put returning an earlier value means two grids share a key.
            if (result.put(window.key, new UiBindings.Window(visibleStart, Math.max(1, visibleEnd - visibleStart), retainedStart, retainedCount)) != null) {
                throw new IllegalArgumentException("Duplicate native collection window identity");
            }
        }

        // Every child receives this box's clip, so narrowing inside one child's subtree does not
        // affect its siblings.
        for (final NativeUiLayout.Box child : box.children()) collect(child, focused, windows, result, clip);
    }

    private static boolean contains(final NativeUiScene.Node parent, final NativeUiScene.Node target) {
        // Matches by identity, searching depth-first.
        if (parent == target) return true;
        for (final NativeUiScene.Node child : parent.children()) {
            if (contains(child, target)) return true;
        }
        return false;
    }
}
