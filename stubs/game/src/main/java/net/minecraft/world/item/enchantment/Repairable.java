// Stand-in for the game's record net.minecraft.world.item.enchantment.Repairable.
package net.minecraft.world.item.enchantment;

import java.util.List;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public record Repairable(List<Item> items) {
    public boolean isValidRepairItem(final ItemStack stack) {
        return this.items.contains(stack.getItem());
    }
}
