package com.viaversion.viafabricplus.bedrock.movement.replay;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/**
 * A player's item-use state at the start of a recorded AI step: whether a use runs, its hand, the
 * ticks left, the two low living-entity flag bits and the used stack.
 */
public record PhysicalItemUse(boolean active, InteractionHand hand, int remaining, byte flags, ItemStack item) {
}
