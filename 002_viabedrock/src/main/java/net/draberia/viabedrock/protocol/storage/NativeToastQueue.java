/*
 * Keeps one toast on screen at a time and is driven by add for new requests and by tick once per
 * tick. Each call returns a Step describing what the caller should show, or null when nothing
 * changes on screen. Step can be a fresh toast, an update of the shown toast, or its slide-out.
 * The shown toast stays IN for displayTicks and then OUT for SLIDE_OUT_TICKS; after that the slot
 * is cleared and the following tick pulls the next queued request. While a recipe group is IN it
 * also rotates its shown entry on a timer, and appending more unlocks restarts its display time.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.draberia.viabedrock.api.resourcepack.ui.HudToastUi;

// Serializes toasts: one is on screen at a time and the rest wait in FIFO order.
// Recipe unlocks join the shown recipe group while it is sliding in or visible,
// otherwise they merge into the first queued recipe group.
public final class NativeToastQueue implements StorableObject {
    /**
     * Ticks a plain toast stays visible before it slides out.
     */
    public static final int DISPLAY_TICKS = 60;

    /**
     * Ticks of the slide-out animation before the slot is freed.
     */
    public static final int SLIDE_OUT_TICKS = 8;

    /**
     * Mutable group: items grows as later unlocks are appended, and index is the entry currently
     * shown.
     */
    public static final class RecipeUnlock implements Request {
        /**
         * Rotation stops at this index; the remaining recipes are shown as a count.
         */
        public static final int SHOWN_ENTRIES = 30;

        private final List<String> items = new ArrayList<>();
        private int index;

        public RecipeUnlock(final List<String> items) {
            this.items.addAll(items);
        }

        public List<String> items() {
            return List.copyOf(this.items);
        }

        public int index() {
            return this.index;
        }

        public int moreRecipes() {
            // Non-zero only after rotation has stopped at SHOWN_ENTRIES. For example, with 35
            // items and index 30 this reports 5.
            return this.index == SHOWN_ENTRIES && this.items.size() > SHOWN_ENTRIES ? this.items.size() - SHOWN_ENTRIES : 0;
        }

        int intervalMillis() {
            // Groups of more than four entries rotate twice as fast.
            return this.items.size() > 4 ? 400 : 800;
        }

        private void append(final RecipeUnlock later) {
            this.items.addAll(later.items);
        }

        private int restart() {
            this.index = 0;
            return this.displayTicks();
        }

        private int displayTicks() {
            // Example: 5 items at 400 ms gives a cycle of 2000, which is raised to 3195 and yields
            // 3195 / 50 + 1 = 64 ticks. Any cycle above 12000 becomes 13500, which is 271 ticks.
            final long cycle = (long) this.items.size() * this.intervalMillis();
            final long millis = cycle < 3195L ? 3195L : cycle > 12_000L ? 13_500L : cycle;
            return (int) (millis / 50L + 1L);
        }

        private boolean advance() {
            // Stops at SHOWN_ENTRIES for large groups. A group with fewer than two entries never
            // rotates.
            if (this.items.size() > SHOWN_ENTRIES && this.index == SHOWN_ENTRIES || this.items.size() < 2) {
                return false;
            }
            // Groups of 30 or fewer wrap back to entry 0 and keep looping.
            this.index = (this.index + 1) % this.items.size();
            return true;
        }
    }

    public record Toast(String title, String content) implements Request {}

    public sealed interface Request permits Toast, RecipeUnlock {}

    /**
     * Caps only new queue entries; unlocks merged into a queued group are still accepted when the
     * queue is full.
     */
    private static final int MAX_QUEUED = 1024;

    private final Deque<Request> queued = new ArrayDeque<>();
    private Request current;
    /**
     * Only meaningful while current is non-null.
     */
    private HudToastUi.Phase phase;
    // Ticks spent in the current phase.
    private int elapsed;
    // Ticks since the current toast entered.
    private int sceneAge;
    // Length of the current display phase.
    private int displayTicks;
    // Ticks since the last recipe rotation; only counted while the toast is shown.
    private int cycleElapsed;

    public Step add(final Request toast) {
        if (toast instanceof final RecipeUnlock request) {
            // Phase IN covers both sliding in and staying visible, so a new unlock joins the shown
            // group until slide-out begins.
            if (this.current instanceof final RecipeUnlock shown && this.phase == HudToastUi.Phase.IN) {
                shown.append(request);
                this.elapsed = 0;
                this.cycleElapsed = 0;
                // The enlarged group rewinds to its first entry and gets a display length
                // recomputed for its new size. Because elapsed is reset, it stays visible for that
                // full length again.
                this.displayTicks = shown.restart();
                return this.update();
            }

            for (final Request queued : this.queued) {
                if (queued instanceof final RecipeUnlock group) {
                    group.append(request);
                    // The group is not on screen yet, so there is nothing to redraw.
                    return null;
                }
            }
        }

        if (this.queued.size() >= MAX_QUEUED) {
            // The request is dropped silently.
            return null;
        }
        this.queued.addLast(toast);
        // Shows the request immediately when the slot is free; otherwise it waits for tick.
        return this.current == null ? this.next() : null;
    }

    public Step tick() {
        if (this.current == null) {
            return this.next();
        }

        this.elapsed++;
        this.sceneAge++;
        if (this.phase == HudToastUi.Phase.IN && this.elapsed >= this.displayTicks) {
            this.phase = HudToastUi.Phase.OUT;
            this.elapsed = 0;
            return new Step(this.current, HudToastUi.Phase.OUT);
        }
        // cycleElapsed only advances while IN with a recipe group. At 400 ms it rotates on the 9th
        // tick (450 > 400); at 800 ms on the 17th tick.
        if (this.phase == HudToastUi.Phase.IN && this.current instanceof final RecipeUnlock group && ++this.cycleElapsed * 50 > group.intervalMillis()) {
            this.cycleElapsed = 0;
            if (group.advance()) {
                return this.update();
            }
        }
        if (this.phase == HudToastUi.Phase.OUT && this.elapsed >= SLIDE_OUT_TICKS) {
            // The next queued toast starts on the following tick, not this one.
            this.current = null;
        }
        return null;
    }

    private Step next() {
        this.current = this.queued.pollFirst();
        if (this.current == null) {
            return null;
        }
        this.phase = HudToastUi.Phase.IN;
        this.elapsed = 0;
        this.sceneAge = 0;
        this.cycleElapsed = 0;
        // Plain toasts always show for DISPLAY_TICKS; recipe groups use their size-derived length.
        this.displayTicks = this.current instanceof final RecipeUnlock group ? group.restart() : DISPLAY_TICKS;
        return new Step(this.current, HudToastUi.Phase.IN, false, this.displayTicks + SLIDE_OUT_TICKS);
    }

    private Step update() {
        // ticks is the total scene length counted from when the toast entered, not the time
        // remaining. For example, with sceneAge 20, displayTicks 64 and elapsed 10, the result is
        // 20 + 64 - 10 + 8 = 82.
        return new Step(this.current, HudToastUi.Phase.IN, true, this.sceneAge + this.displayTicks - this.elapsed + SLIDE_OUT_TICKS);
    }

    public record Step(Request toast, HudToastUi.Phase phase, boolean update, int ticks) {

        public Step(final Request toast, final HudToastUi.Phase phase) {
            // Shortcut length: an IN step lasts 60 + 8 = 68 ticks, and an OUT step lasts 8 ticks.
            this(toast, phase, false, phase == HudToastUi.Phase.IN ? DISPLAY_TICKS + SLIDE_OUT_TICKS : SLIDE_OUT_TICKS);
        }
    }
}
