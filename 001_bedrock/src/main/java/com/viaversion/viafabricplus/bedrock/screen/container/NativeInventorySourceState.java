package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiInput;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import net.draberia.viabedrock.api.model.NativeBundleAction;
import net.draberia.viabedrock.api.resourcepack.ui.BundleTooltipLayout;
import net.draberia.viabedrock.api.resourcepack.ui.BundleTooltipUi;

/**
 * Which item cells an inventory screen refers to: the hovered cell, the selected (primary) source,
 * the bundle whose tooltip shows (a bundle on the cursor wins over a hovered one) and the cell
 * picked inside that bundle with the arrow buttons. revision() moves whenever the shown tooltip
 * changes. Times are in the screen clock's nanoseconds.
 */
final class NativeInventorySourceState {
    static final Source CURSOR = new Source("cursor_items", 0);
    static final Set<String> NAVIGATION_TARGETS = Set.of("button.arrow_up", "button.arrow_down", "button.arrow_left", "button.arrow_right");
    /** A tooltip stays this long after the pointer left its cell, so moving between cells does not flicker. */
    static final long LEAVE_GRACE = 100_000_000L;
    private static final Source NONE = new Source("", -1);
    private static final int TAKE_ALL = NativeUiInput.symbol("button.container_take_all_place_all");
    private static final int TAKE_HALF = NativeUiInput.symbol("button.container_take_half_place_one");
    private int inputMode = 1;
    private long revision, now, leaveAt;
    private Source hovered = NONE, primary = NONE, leaving;
    private boolean hoveredBundle, cursorBundle, hidden;
    private Source cellRoot = NONE;
    private int cell = -1;

    static boolean navigation(int target) {
        return NAVIGATION_TARGETS.stream().anyMatch(name -> NativeUiInput.symbol(name) == target);
    }

    void inputMode(int mode) {
        inputMode = mode;
    }

    /** 0 without a tooltip, 2 while a cell of the shown bundle is picked, else 1. */
    int mode() {
        final Source bundle = bundle();
        return !bundle.present() ? 0 : cell >= 0 && bundle.equals(cellRoot) ? 2 : 1;
    }

    long revision() {
        return revision;
    }

    /** Checks again which sources hold bundles; a changed tooltip shows again and forgets its pick. */
    void refresh(Predicate<Source> tooltip) {
        final Source before = bundle();
        cursorBundle = tooltip.test(CURSOR);
        hoveredBundle = hovered.present() && tooltip.test(hovered);
        changed(before);
    }

    Source bundle() {
        return cursorBundle ? CURSOR : hoveredBundle ? hovered : NONE;
    }

    BundleTooltipUi.View view(Function<Source, NativeInventoryItemPresentation.BundleTooltip> tooltips, Boolean showTags) {
        final Source bundle = bundle();
        final NativeInventoryItemPresentation.BundleTooltip tooltip = bundle == null ? null : tooltips.apply(bundle);
        if (tooltip == null) return BundleTooltipUi.View.inactive();
        final List<BundleTooltipUi.Item> items = new ArrayList<>();
        for (int slot = 0; slot < tooltip.names().size(); slot++) {
            items.add(new BundleTooltipUi.Item(tooltip.names().get(slot), NativeInventoryItemPresentation.values(tooltip.item(slot), false, showTags)));
        }
        final int mode = mode();
        return new BundleTooltipUi.View(mode, inputMode, hidden, mode == 2 && cell < items.size() ? cell : null,
            tooltip.contents(), tooltip.storage(), items);
    }

    Source primary() {
        return primary;
    }

    void primary(Source source) {
        primary = source;
    }

    /** The cursor while it holds something, else the primary source or the hovered one. */
    Source selected(boolean emptyCursor) {
        return !emptyCursor ? CURSOR : primary.present() ? primary : hovered;
    }

    int selectedCell(Source root) {
        return root.equals(cellRoot) ? cell : -1;
    }

    /** Hides the shown tooltip until it changes; false when there was nothing to hide. */
    boolean hide() {
        if (!bundle().present() || hidden) return false;
        hidden = true;
        revision++;
        return true;
    }

    /** Ends a leave once its grace has passed. */
    void frame(long now) {
        this.now = now;
        if (leaving == null || now - leaveAt < LEAVE_GRACE) return;
        final Source before = bundle();
        if (hovered.equals(leaving)) {
            hovered = NONE;
            hoveredBundle = false;
        }
        leaving = null;
        changed(before);
    }

    /** The details popup of a picked cell went away, and the pick with it. */
    void retireDetails(long cell) {
        if (this.cell < 0 || this.cell != cell) return;
        this.cell = -1;
        revision++;
    }

    /** A take or place press starts on source; it becomes the primary source. */
    void prePress(Source source) {
        if (!source.present() || source.equals(primary)) return;
        primary = source;
        revision++;
    }

    void hover(Source source, boolean tooltip) {
        final Source before = bundle();
        if (source.equals(leaving)) leaving = null;
        hovered = source;
        hoveredBundle = tooltip;
        changed(before);
    }

    void leave(Source source) {
        if (!hovered.equals(source)) return;
        leaving = source;
        leaveAt = now;
    }

    /**
     * Moves the picked cell of the shown bundle over its tooltip grid; the first move picks the
     * first cell. False when there is no grid to move on.
     */
    boolean navigate(int target, boolean selectedEmpty, BundleTooltipLayout layout) {
        final Source root = bundle();
        if (root == null || selectedEmpty || layout == null || layout.cells().isEmpty()) return false;
        final List<Integer> cells = layout.cells();
        int position = root.equals(cellRoot) ? cells.indexOf(cell) : -1;
        if (position < 0) position = 0;
        else {
            final int column = position % layout.columns();
            if (target == NativeUiInput.symbol("button.arrow_left") && column > 0) position--;
            else if (target == NativeUiInput.symbol("button.arrow_right") && column < layout.columns() - 1 && position + 1 < cells.size()) position++;
            else if (target == NativeUiInput.symbol("button.arrow_up") && position >= layout.columns()) position -= layout.columns();
            else if (target == NativeUiInput.symbol("button.arrow_down") && position + layout.columns() < cells.size()) position += layout.columns();
        }
        cellRoot = root;
        cell = cells.get(position);
        hidden = false;
        revision++;
        return true;
    }

    /** An arrow press keeps the tooltip the pointer is leaving, since the keys now pick in it. */
    void arrowInput(NativeUiInput.ButtonEvent event, long now) {
        this.now = now;
        if (event.pressed()) leaving = null;
    }

    void emptySource() {
        if (!primary.present()) return;
        primary = NONE;
        revision++;
    }

    /** After an operation the primary source stays only while it still holds a bundle. */
    void finishOperation(boolean tooltip) {
        if (!tooltip) primary = NONE;
        revision++;
    }

    void clearHover() {
        final Source before = bundle();
        hovered = NONE;
        hoveredBundle = false;
        leaving = null;
        changed(before);
    }

    /**
     * The bundle action of a desktop take or place: a bundle on the cursor takes a clicked item
     * (PRIMARY) or gives one back into an empty cell (SECONDARY); a clicked bundle takes the carried
     * item (PRIMARY) or, with an empty cursor, gives one item out (SECONDARY). Null when the click
     * is no bundle action, and always on touch input.
     */
    NativeBundleAction.Kind desktopBundleInput(NativeContainerInput.Event event, boolean cursorBundle, boolean emptyCursor,
                                               boolean clickedBundle, boolean emptyClicked) {
        if (inputMode == 2 || event.button() == null || !event.button().pressed()) return null;
        final int target = event.button().target();
        if (cursorBundle && !emptyCursor) {
            if (target == TAKE_ALL && !emptyClicked && !clickedBundle) return NativeBundleAction.Kind.PRIMARY;
            if (target == TAKE_HALF && emptyClicked) return NativeBundleAction.Kind.SECONDARY;
            return null;
        }
        if (!clickedBundle) return null;
        if (!emptyCursor) return target == TAKE_ALL ? NativeBundleAction.Kind.PRIMARY : null;
        return target == TAKE_HALF ? NativeBundleAction.Kind.SECONDARY : null;
    }

    private void changed(Source before) {
        final Source after = bundle();
        if (after == null ? before == null : after.equals(before)) return;
        hidden = false;
        revision++;
    }

    /**
     * An item cell: a collection of the scene and an index in it. The hotbar and inventory cells
     * are the same cells as the combined collection at the same index.
     */
    record Source(String collection, int index) {
        private static final Set<String> PLAYER = Set.of("hotbar_items", "inventory_items");
        private static final String COMBINED = "combined_hotbar_and_inventory_items";

        boolean present() {
            return !collection.isEmpty() && index >= 0;
        }

        boolean equivalent(Source other) {
            if (index != other.index) return false;
            return collection.equals(other.collection)
                || collection.equals(COMBINED) && PLAYER.contains(other.collection)
                || other.collection.equals(COMBINED) && PLAYER.contains(collection);
        }
    }
}
