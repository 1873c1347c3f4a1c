// Stand-in for the game's class net.minecraft.world.SimpleContainer: a fixed number of stacks in memory.
package net.minecraft.world;

import java.util.Arrays;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final ItemStack[] items;

    public SimpleContainer(final int size) {
        this.items = new ItemStack[size];
        Arrays.fill(this.items, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() {
        return this.items.length;
    }

    @Override
    public ItemStack getItem(final int slot) {
        // A slot out of range throws here; the game returns ItemStack.EMPTY.
        return this.items[slot];
    }

    @Override
    public void setItem(final int slot, final ItemStack stack) {
        this.items[slot] = stack;
    }
}
