package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiInput;

import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;
import net.draberia.viabedrock.api.model.NativeCookingHoldAction;
import net.draberia.viabedrock.api.resourcepack.ui.CookingUi;

/**
 * Hold-for-quantity on a cooking screen. The pickup of a whole stack starts a hold; while the
 * pointer stays on the slot the kept quantity grows from 1 to the whole stack, and the release
 * keeps that many on the cursor and returns the rest. The translator learns the hold as START,
 * UPDATE for each new quantity, and RELEASE or CANCEL. Until the hold ends, the slot and the
 * cursor are drawn as if the split were done. Times are in the screen clock's nanoseconds.
 */
final class NativeCookingHold {
    /** A press shorter than this keeps the whole stack, like an ordinary pickup. */
    static final long DELAY = 250_000_000L;
    /** Time from one item to the whole stack. */
    static final long FILL = 1_000_000_000L;
    private static final int RETURN = NativeUiInput.symbol("button.container_take_all_place_all");
    private int slot = -1, button = -1, quantity;
    private ItemStack stack = ItemStack.EMPTY;
    private long start;
    private double x, y;
    private boolean started, keyboard;
    private NativeCookingHoldAction.Phase end;
    private int sent = -1;

    NativeCookingHold(long now) {
        start = now;
    }

    static boolean returnTarget(int target) {
        return target == RETURN;
    }

    boolean busy() {
        return slot >= 0;
    }

    /** The quantity still follows the press. */
    boolean selecting() {
        return busy() && end == null;
    }

    boolean previewsCursor() {
        return busy() && started;
    }

    int slot() {
        return slot;
    }

    /** The slot shows what the release will return; any other slot keeps its own stack instance. */
    ItemStack preview(int slot, ItemStack item) {
        if (!previewsCursor() || slot != this.slot) return item;
        return stack.getCount() > quantity ? stack.copyWithCount(stack.getCount() - quantity) : ItemStack.EMPTY;
    }

    ItemStack cursor(ItemStack carried) {
        return previewsCursor() && !carried.isEmpty() ? carried.copyWithCount(quantity) : carried;
    }

    CookingUi.QuantitySelection quantity() {
        return previewsCursor() ? new CookingUi.QuantitySelection(slot, quantity) : CookingUi.QuantitySelection.inactive();
    }

    boolean inside(NativeContainerGeometry geometry) {
        return busy() && geometry != null && geometry.contains(slot, x, y);
    }

    /** The pointer of a mouse hold; whether it is on the slot is asked through inside(). */
    void pointer(double x, double y, boolean inside) {
        this.x = x;
        this.y = y;
    }

    /** A mouse pickup of the whole stack in slot starts a hold for that button. */
    void pickup(int button, int slot, ItemStack stack, long update, long now, double x, double y) {
        begin(slot, stack, now, x, y);
        this.button = button;
        keyboard = false;
    }

    /** A key pickup starts a hold that the release of the return button ends; false while one runs. */
    boolean pickupReturn(int slot, ItemStack stack, long update, long now, float x, float y) {
        if (busy()) return false;
        begin(slot, stack, now, x, y);
        keyboard = true;
        return true;
    }

    private void begin(int slot, ItemStack stack, long now, double x, double y) {
        this.slot = slot;
        this.stack = stack.copy();
        this.start = now;
        this.x = x;
        this.y = y;
        started = false;
        end = null;
        sent = -1;
        quantity = this.stack.getCount();
    }

    /**
     * Advances the hold: START once the picked-up stack is on the cursor, then the quantity while
     * the pointer stays inside. A presentation that refuses or rejects the hold ends it. True when
     * anything shown changed.
     */
    boolean frame(long now, boolean inside, ItemStack carried, NativeCookingPresentation cooking,
                  Consumer<NativeCookingHoldAction> sender) {
        if (!busy()) return false;
        if (started && cooking.holdRejected()) {
            clear();
            return true;
        }
        boolean changed = false;
        if (!started) {
            if (!ItemStack.isSameItemSameComponents(carried, stack) || carried.getCount() != stack.getCount()) return false;
            if (!cooking.hold(slot, NativeCookingHoldAction.Phase.START, stack.getCount(), sender)) {
                clear();
                return true;
            }
            started = true;
            sent = stack.getCount();
            changed = true;
        }
        if (selecting() && inside && now - start >= DELAY) {
            final float t = Math.min(1.0F, (float) (now - start - DELAY) / FILL);
            final int next = 1 + Math.round((stack.getCount() - 1) * t);
            if (next != quantity) {
                quantity = next;
                changed = true;
            }
            if (quantity != sent && cooking.hold(slot, NativeCookingHoldAction.Phase.UPDATE, quantity, sender)) sent = quantity;
        }
        return changed;
    }

    /** Sends the end of a finished hold and forgets it. */
    void flush(NativeCookingPresentation cooking, ItemStack carried, Consumer<NativeCookingHoldAction> sender) {
        if (!busy() || end == null) return;
        if (started) cooking.hold(slot, end, end == NativeCookingHoldAction.Phase.RELEASE ? quantity : 0, sender);
        clear();
    }

    /** The release of the hold's mouse button ends it; an undelivered gesture cancels it. */
    boolean release(int button, boolean delivered) {
        if (!busy() || keyboard || button != this.button || end != null) return false;
        end = delivered ? NativeCookingHoldAction.Phase.RELEASE : NativeCookingHoldAction.Phase.CANCEL;
        return true;
    }

    /** The release of the return button ends a key hold. */
    void returnInput(NativeUiInput.ButtonEvent event) {
        if (busy() && keyboard && end == null && returnTarget(event.target()) && event.transition() && !event.pressed()) {
            end = NativeCookingHoldAction.Phase.RELEASE;
        }
    }

    /** Cancels the running hold; flush sends it. */
    void reset() {
        if (busy() && end == null) end = NativeCookingHoldAction.Phase.CANCEL;
    }

    void clear() {
        slot = button = -1;
        stack = ItemStack.EMPTY;
        quantity = 0;
        started = keyboard = false;
        end = null;
        sent = -1;
    }
}
