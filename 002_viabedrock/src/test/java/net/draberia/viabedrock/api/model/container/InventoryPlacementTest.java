/*
 * Checks returnInput, which spreads a returned stack over a copy of the inventory: partial stacks
 * of the same id first, then empty slots, with the rest counted as dropped.
 */
package net.draberia.viabedrock.api.model.container;

import java.util.List;

import net.draberia.viabedrock.protocol.model.BedrockItem;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class InventoryPlacementTest {

    private static BedrockItem stack(final int id, final int amount) {
        return new BedrockItem(id, (short) 0, (byte) amount);
    }

    @Test
    void returnedItemsFillMatchingStacksFirstThenEmptySlotsThenDrop() {
        final BedrockItem[] inventory = {BedrockItem.empty(), stack(1, 60), stack(2, 1), stack(1, 64)};
        // With a limit of 64, the 70 items of id 1 are placed as follows: 4 go into slot 1 (60 to
        // 64), none into slot 3, which is already full, and 64 into empty slot 0, leaving 2
        // dropped.
        final InventoryPlacement.ReturnedInput returned = InventoryPlacement.returnInput(stack(1, 70), inventory, item -> 64, true);
        assertEquals(List.of(new InventoryPlacement.ReturnTransfer(1, 4), new InventoryPlacement.ReturnTransfer(0, 64)), returned.transfers());
        assertEquals(2, returned.dropped());
        assertEquals(64, returned.inventory()[0].amount());
        // The given inventory is left as it was.
        assertEquals(60, inventory[1].amount());
        // With the last argument false, the same leftover gives null instead of a result.
        assertNull(InventoryPlacement.returnInput(stack(1, 70), inventory, item -> 64, false));
    }

}
