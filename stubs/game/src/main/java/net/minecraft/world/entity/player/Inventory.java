// Stand-in for the game's class net.minecraft.world.entity.player.Inventory.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final Player player;
    /**
     * All 41 slots sit in one list here, while the game holds equipment apart from its 36 main
     * slots.
     */
    private final NonNullList<ItemStack> items = NonNullList.withSize(41, ItemStack.EMPTY);
    private int selected;

    public Inventory(final Player player) {
        this.player = player;
    }

    public int getSelectedSlot() {
        return this.selected;
    }

    public ItemStack getItem(final int slot) {
        return slot >= 0 && slot < this.items.size() ? this.items.get(slot) : ItemStack.EMPTY;
    }

    public void setItem(final int slot, final ItemStack stack) {
        this.items.set(slot, stack);
    }
}
