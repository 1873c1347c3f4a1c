/*
 * Decides whether an item use still belongs to the stack the player holds. It compares the item
 * and the Bedrock identifier kept in the custom data, and optionally the inventory slot.
 */
package com.viaversion.viafabricplus.bedrock.input;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockItemMetadata;

import java.util.Objects;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/** Compares the held stack with the stack that is being used. */
public final class BedrockUsedItem {
    private BedrockUsedItem() {
    }

    /**
     * Objects.equals treats two missing identifiers as a match, so plain items of the same type
     * match.
     */
    public static boolean matches(final ItemStack held, final ItemStack used) {
        return ItemStack.isSameItem(held, used) && Objects.equals(
            BedrockItemMetadata.get(held.get(DataComponents.CUSTOM_DATA)).identifier(),
            BedrockItemMetadata.get(used.get(DataComponents.CUSTOM_DATA)).identifier()
        );
    }

    public static boolean continues(
        final ItemStack held,
        final ItemStack used,
        final int usedSlot,
        final int selectedSlot
    ) {
        // A held stack of the same kind does not continue the use after the selected slot changes.
        return usedSlot == selectedSlot && matches(held, used);
    }

    public static int slot(final InteractionHand hand, final int selectedSlot) {
        // 40 is the offhand inventory slot
        return hand == InteractionHand.OFF_HAND ? 40 : selectedSlot;
    }
}
