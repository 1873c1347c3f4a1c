// Stand-in for the game's class net.minecraft.world.item.Item: its default components and use behaviour.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    private final DataComponentMap components;
    private final ResourceKey<Item> id;

    public Item(final Properties properties) {
        this.components = properties.components;
        this.id = properties.id;
    }

    @Override
    public Item asItem() {
        return this;
    }

    public DataComponentMap components() {
        return this.components;
    }

    public String getDescriptionId() {
        // Without an id this stub gives item.unknown, whereas the game's Item cannot be built
        // without an id.
        return this.id == null ? "item.unknown" : this.id.identifier().toLanguageKey("item");
    }

    public Component getName(final ItemStack stack) {
        final Component name = stack.get(DataComponents.ITEM_NAME);
        return name != null ? name : Component.translatable(getDescriptionId());
    }

    public ItemUseAnimation getUseAnimation(final ItemStack stack) {
        return ItemUseAnimation.NONE;
    }

    public int getUseDuration(final ItemStack stack, final LivingEntity entity) {
        return 0;
    }

    public boolean useOnRelease(final ItemStack stack) {
        return false;
    }

    public boolean isFoil(final ItemStack stack) {
        return stack.isEnchanted();
    }

    @Override
    public String toString() {
        return this.id == null ? "Item{?}" : this.id.identifier().toString();
    }

    public static class Properties {
        /**
         * This map starts empty, unlike the game's properties, which start with defaults such as a
         * stack size of 64, so a plain item here stacks only to 1.
         */
        private final DataComponentMap components = new DataComponentMap();
        private ResourceKey<Item> id;

        public Properties setId(final ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public <T> Properties component(final DataComponentType<T> type, final T value) {
            this.components.set(type, value);
            return this;
        }

        public Properties durability(final int damage) {
            component(DataComponents.MAX_STACK_SIZE, 1);
            component(DataComponents.DAMAGE, 0);
            return component(DataComponents.MAX_DAMAGE, damage);
        }
    }
}
