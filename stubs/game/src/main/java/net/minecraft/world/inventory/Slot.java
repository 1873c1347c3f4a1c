// Stand-in for the game's class net.minecraft.world.inventory.Slot: one place of a menu, holding a stack.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    public final Container container;
    private final int slot;
    public int index;
    public int x;
    public int y;
    private ItemStack item = ItemStack.EMPTY;

    public Slot(final Container container, final int slot, final int x, final int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    /**
     * The game's Slot has no constructor without a container; a slot built here keeps its own
     * stack in item.
     */
    public Slot(final int index, final int x, final int y) {
        this.container = null;
        this.slot = index;
        this.index = index;
        this.x = x;
        this.y = y;
    }

    public ItemStack getItem() {
        return this.container != null ? this.container.getItem(this.slot) : this.item;
    }

    public boolean hasItem() {
        return !this.getItem().isEmpty();
    }

    public void set(final ItemStack item) {
        if (this.container != null) this.container.setItem(this.slot, item);
        else this.item = item;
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
