package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiInput;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

import net.draberia.viabedrock.api.model.NativeCookingSourceAction;

/**
 * Touch source picking on a cooking screen. A tap on a usable cell with an empty cursor selects
 * it (the whole stack, or half with the half button); holding the tap lets the selected quantity
 * grow from one item to the whole stack. A tap on another cell moves the selection there through
 * the translator, as a swap when a whole stack meets another stack. Once the translator admits
 * the move, sliding over further cells spreads the items until finish(). Times are in the screen
 * clock's nanoseconds and distances in window pixels.
 */
final class NativeCookingSourceInput {
    static final Set<String> CONTROL_TARGETS = Set.of("button.container_take_all_place_all", "button.container_take_half_place_one");
    static final long HOLD_DELAY = 300_000_000L;
    static final long HOLD_FILL = 1_000_000_000L;
    /** A press that moves farther than this, times the GUI scale, is no hold. */
    static final double HOLD_SLOP = 8.0D;
    private static final int TAKE_ALL = NativeUiInput.symbol("button.container_take_all_place_all");
    private static final int HOVERED = NativeUiInput.symbol("button.container_slot_hovered");
    private final NativeInventorySourceState sources;
    private final Function<NativeInventorySourceState.Source, Cell> cells;
    private final Transport transport;
    private final Set<Integer> visited = new HashSet<>();
    private NativeInventorySourceState.Source selected;
    private Cell cell;
    private int quantity;
    private boolean pressed;
    private long pressedAt = -1L;
    private double pressX, pressY;

    NativeCookingSourceInput(NativeInventorySourceState sources, Function<NativeInventorySourceState.Source, Cell> cells, Transport transport) {
        this.sources = sources;
        this.cells = cells;
        this.transport = transport;
    }

    static boolean controlTarget(int target) {
        return CONTROL_TARGETS.stream().anyMatch(name -> NativeUiInput.symbol(name) == target);
    }

    /** Ends spreading or the selection; false when neither ran. */
    boolean finish() {
        final boolean drawing = transport.drawing();
        if (drawing) transport.finish();
        final boolean ran = drawing || selected != null;
        clear();
        return ran;
    }

    /** A touch frame: a held tap that stays in place lets the selected quantity grow. */
    void frame(long now, double x, double y, float scale, boolean pressed) {
        if (cell == null || !pressed || !this.pressed) return;
        if (pressedAt < 0L) {
            pressedAt = now;
            pressX = x;
            pressY = y;
        }
        if (Math.abs(x - pressX) > HOLD_SLOP * scale || Math.abs(y - pressY) > HOLD_SLOP * scale || now - pressedAt < HOLD_DELAY) return;
        final float t = Math.min(1.0F, (float) (now - pressedAt - HOLD_DELAY) / HOLD_FILL);
        quantity = 1 + Math.round((cell.count() - 1) * t);
    }

    /** Not touch input: nothing is selected. */
    void frame() {
        if (selected != null && !transport.drawing()) clear();
    }

    /** The selected cell with the selected quantity as its count, or null. */
    Cell selection() {
        return cell == null ? null : new Cell(cell.slot(), quantity, cell.usable());
    }

    /** Follows whether a take button is held, for the hold in frame(). */
    void control(NativeUiInput.ButtonEvent event) {
        if (!controlTarget(event.target()) || !event.transition()) return;
        pressed = event.pressed();
        if (!pressed) pressedAt = -1L;
    }

    /** A tap or slide on source; true when the source input took it. */
    boolean event(NativeUiInput.ButtonEvent event, NativeInventorySourceState.Source source, boolean emptyCursor) {
        if (transport.drawing()) {
            // Sliding over cells spreads the admitted items, one visit per cell.
            if (event.target() != HOVERED || !event.pressed()) return false;
            final Cell over = cells.apply(source);
            if (over != null && visited.add(over.slot())) transport.visit(over.slot());
            return true;
        }
        if (!controlTarget(event.target()) || !event.pressed() || !event.transition() || !emptyCursor) return false;
        final Cell target = cells.apply(source);
        if (target == null) return false;
        if (selected == null) {
            if (!target.usable()) return false;
            selected = source;
            cell = target;
            quantity = event.target() == TAKE_ALL ? target.count() : Math.ceilDiv(target.count(), 2);
            pressedAt = -1L;
            sources.primary(source);
            return true;
        }
        if (source.equals(selected)) {
            clear();
            return true;
        }
        if (!transport.available()) return false;
        final NativeCookingSourceAction.Kind kind = target.count() > 0 && quantity == cell.count()
            ? NativeCookingSourceAction.Kind.SWAP : NativeCookingSourceAction.Kind.PLACE;
        if (!transport.start(cell.slot(), target.slot(), quantity, kind)) return false;
        visited.clear();
        visited.add(cell.slot());
        visited.add(target.slot());
        selected = null;
        cell = null;
        return true;
    }

    private void clear() {
        selected = null;
        cell = null;
        quantity = 0;
        pressedAt = -1L;
        visited.clear();
    }

    /** A cell of the scene: its menu slot, item count and whether it may be picked. */
    record Cell(int slot, int count, boolean usable) {
    }

    /** How picks and spreads reach the menu and the translator. */
    interface Transport {
        boolean available();

        boolean drawing();

        boolean start(int source, int destination, int quantity, NativeCookingSourceAction.Kind kind);

        void visit(int slot);

        void pickup(int slot, int button);

        void finish();
    }
}
