// Stand-in for the game's class net.minecraft.world.item.component.BundleContents.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.world.item.ItemStack;

public record BundleContents(List<ItemStack> items) {
    public boolean isEmpty() {
        return this.items.isEmpty();
    }
}
