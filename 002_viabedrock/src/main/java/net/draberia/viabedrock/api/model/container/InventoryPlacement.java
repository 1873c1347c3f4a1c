package net.draberia.viabedrock.api.model.container;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

import net.draberia.viabedrock.protocol.model.BedrockItem;

/**
 * Where a stack goes when it is handed back to the player inventory.
 */
final class InventoryPlacement {

    private InventoryPlacement() {
    }

    /**
     * Fills stacks of the same item first, then empty slots, both in slot order. What does not fit
     * is dropped when dropping is allowed; otherwise the stack cannot be returned and the result
     * is null. The given inventory is not changed: the result holds the inventory after the
     * transfers.
     */
    static ReturnedInput returnInput(final BedrockItem item, final BedrockItem[] inventory, final ToIntFunction<BedrockItem> maxStackSize, final boolean drop) {
        final BedrockItem[] result = new BedrockItem[inventory.length];
        for (int slot = 0; slot < inventory.length; slot++) {
            result[slot] = inventory[slot].copy();
        }
        final int maximum = maxStackSize.applyAsInt(item);
        final List<ReturnTransfer> transfers = new ArrayList<>();
        int remaining = item.amount();
        for (final boolean merge : new boolean[]{true, false}) {
            for (int slot = 0; slot < result.length && remaining > 0; slot++) {
                final BedrockItem current = result[slot];
                if (merge == current.isEmpty() || merge && current.isDifferent(item)) {
                    continue;
                }
                final int moved = Math.min(remaining, maximum - current.amount());
                if (moved <= 0) {
                    continue;
                }
                final BedrockItem placed = current.isEmpty() ? item.copy() : current;
                placed.setAmount(current.amount() + moved);
                result[slot] = placed;
                transfers.add(new ReturnTransfer(slot, moved));
                remaining -= moved;
            }
        }
        if (remaining > 0 && !drop) {
            return null;
        }
        return new ReturnedInput(List.copyOf(transfers), remaining, result);
    }

    record ReturnTransfer(int destination, int amount) {
    }

    record ReturnedInput(List<ReturnTransfer> transfers, int dropped, BedrockItem[] inventory) {
    }

}
