// Stand-in for the game's class net.minecraft.world.item.CrossbowItem.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponentType;

public class CrossbowItem extends Item {
    /**
     * This stub keeps a plain flag here, whereas the game's component holds the loaded
     * projectiles.
     */
    public static final DataComponentType<Boolean> CHARGED = DataComponentType.named("charged_projectiles");

    public CrossbowItem(final Properties properties) {
        super(properties);
    }

    public static boolean isCharged(final ItemStack stack) {
        return stack.getOrDefault(CHARGED, false);
    }
}
