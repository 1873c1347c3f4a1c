// Stand-in for the game's class net.minecraft.world.inventory.AbstractContainerMenu: its slots, carried stack and state id.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;
    public final int containerId;
    public final NonNullList<Slot> slots = NonNullList.create();
    private ItemStack carried = ItemStack.EMPTY;
    private int stateId;

    protected AbstractContainerMenu(final int containerId) {
        this.containerId = containerId;
    }

    public Slot getSlot(final int index) {
        return this.slots.get(index);
    }

    /**
     * Always EMPTY in this stub, since nothing sets it; the game's menu tracks the stack the
     * cursor holds.
     */
    public ItemStack getCarried() {
        return this.carried;
    }

    public int getStateId() {
        return this.stateId;
    }

    public void setItem(final int slot, final int stateId, final ItemStack stack) {
        getSlot(slot).set(stack);
        this.stateId = stateId;
    }

    public boolean clickMenuButton(final Player player, final int id) {
        return false;
    }

    public static boolean canItemQuickReplace(final Slot slot, final ItemStack stack, final boolean ignoreCount) {
        final boolean empty = slot == null || !slot.hasItem();
        if (!empty && ItemStack.isSameItemSameComponents(stack, slot.getItem())) {
            return slot.getItem().getCount() + (ignoreCount ? 0 : stack.getCount()) <= stack.getMaxStackSize();
        }
        return empty;
    }

    public boolean canDragTo(final Slot slot) {
        return true;
    }
}
