// Stand-in for the game's record net.minecraft.world.item.component.Consumable.
package net.minecraft.world.item.component;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;

public record Consumable(float consumeSeconds, ItemUseAnimation animation) {
    public boolean canConsume(final LivingEntity entity, final ItemStack stack) {
        final var food = stack.get(DataComponents.FOOD);
        return food == null || !(entity instanceof Player player) || food.canAlwaysEat() || player.getFoodData().needsFood()
                || player.getAbilities().invulnerable;
    }
}
