// Stand-in for the game's class net.minecraft.world.inventory.Slot: one place of a menu, holding a stack.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    public final int index;
    public int x;
    public int y;
    private ItemStack item = ItemStack.EMPTY;

    public Slot(final int index, final int x, final int y) {
        this.index = index;
        this.x = x;
        this.y = y;
    }

    public ItemStack getItem() {
        return this.item;
    }

    public boolean hasItem() {
        return !this.item.isEmpty();
    }

    public void set(final ItemStack item) {
        this.item = item;
    }

    public boolean mayPlace(final ItemStack stack) {
        return true;
    }

    public boolean mayPickup(final Player player) {
        return true;
    }

    public boolean isActive() {
        return true;
    }

    public int getMaxStackSize() {
        return 99;
    }
}
