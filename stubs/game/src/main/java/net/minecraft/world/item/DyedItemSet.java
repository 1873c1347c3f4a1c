// Stand-in for the game's set of one item per dye color (Items.CARPET and its like).
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.world.level.ItemLike;

public final class DyedItemSet {
    private final Map<DyeColor, ItemLike> items = new EnumMap<>(DyeColor.class);

    DyedItemSet(final String suffix) {
        for (final DyeColor color : DyeColor.values()) this.items.put(color, Items.get(color.getName() + "_" + suffix));
    }

    public ItemLike pick(final DyeColor color) {
        return this.items.get(color);
    }
}
