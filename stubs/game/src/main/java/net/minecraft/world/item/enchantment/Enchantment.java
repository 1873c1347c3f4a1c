// Stand-in for the game's class net.minecraft.world.item.enchantment.Enchantment.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class Enchantment {
    private final Component description;
    private final int maxLevel;

    public Enchantment(final Component description, final int maxLevel) {
        this.description = description;
        this.maxLevel = maxLevel;
    }

    public Component description() {
        return this.description;
    }

    public static Component getFullname(final Holder<Enchantment> enchantment, final int level) {
        // No red or gray colour is applied here, unlike the game's method.
        final MutableComponent name = enchantment.value().description.copy();
        if (level != 1 || enchantment.value().maxLevel != 1) name.append(" ").append(Component.translatable("enchantment.level." + level));
        return name;
    }
}
