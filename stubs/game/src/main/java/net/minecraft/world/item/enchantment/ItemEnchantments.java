// Stand-in for the game's class net.minecraft.world.item.enchantment.ItemEnchantments: levels by enchantment.
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());
    private final Map<Holder<Enchantment>, Integer> enchantments;

    public ItemEnchantments(final Map<Holder<Enchantment>, Integer> enchantments) {
        // Levels are stored unchecked here; the game's constructor rejects any level outside 0 to
        // 255.
        this.enchantments = new LinkedHashMap<>(enchantments);
    }

    public int getLevel(final Holder<Enchantment> enchantment) {
        return this.enchantments.getOrDefault(enchantment, 0);
    }

    public boolean isEmpty() {
        return this.enchantments.isEmpty();
    }

    public int size() {
        return this.enchantments.size();
    }
}
