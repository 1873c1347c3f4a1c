// Stand-in for the game's interface net.minecraft.network.HashedStack: an item stack as the server checks it.
package net.minecraft.network;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public interface HashedStack {
    HashedStack EMPTY = new HashedStack() {
    };

    static HashedStack create(final ItemStack stack, final HashedPatchMap.HashGenerator generator) {
        return stack.isEmpty() ? EMPTY : new ActualItem(stack.getItem(), stack.getCount(), generator.apply(stack));
    }

    record ActualItem(Item item, int count, int components) implements HashedStack {
    }
}
