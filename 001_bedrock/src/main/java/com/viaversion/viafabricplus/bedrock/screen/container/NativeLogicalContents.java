package com.viaversion.viafabricplus.bedrock.screen.container;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The slots of a logical chest, which has a Bedrock slot count no Java chest has. They stay empty
 * until the item payload of the same owner, menu, id and sequence arrives.
 */
final class NativeLogicalContents<C, M> {
    private final C owner;
    private final M menu;
    private final int menuId;
    private final long sequence;
    private final SimpleContainer items;
    private final List<Slot> slots;
    private boolean received;

    NativeLogicalContents(C owner, M menu, int menuId, long sequence, int containerSlots) {
        this.owner = owner;
        this.menu = menu;
        this.menuId = menuId;
        this.sequence = sequence;
        items = new SimpleContainer(containerSlots);
        List<Slot> slots = new ArrayList<>(containerSlots);
        for (int i = 0; i < containerSlots; i++) slots.add(new LogicalSlot(items, i));
        this.slots = List.copyOf(slots);
    }

    int size() {
        return slots.size();
    }

    List<Slot> slots() {
        return slots;
    }

    boolean received() {
        return received;
    }

    /** Stacks for another owner, menu or presentation, or of another count, are ignored. */
    void apply(C owner, M menu, NativeContainerItemsPayload.Contents message, List<ItemStack> stacks) {
        if (owner != this.owner || menu != this.menu || message.menuId() != menuId || message.sequence() != sequence
            || stacks.size() != slots.size()) return;
        for (int i = 0; i < stacks.size(); i++) items.setItem(i, stacks.get(i));
        received = true;
    }

    /** A logical place; its index is its place in the logical chest, not a menu slot. */
    static final class LogicalSlot extends Slot {
        LogicalSlot(SimpleContainer container, int index) {
            super(container, index, 0, 0);
            this.index = index;
        }
    }
}
