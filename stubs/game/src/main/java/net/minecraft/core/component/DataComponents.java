// Stand-in for the game's class net.minecraft.core.component.DataComponents: the component types 001 reads.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.UseEffects;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.enchantment.Repairable;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.block.entity.BannerPatternLayers;

public final class DataComponents {
    /**
     * These types carry only a name; the game's are registered and carry codecs, which these lack.
     */
    public static final DataComponentType<CustomData> CUSTOM_DATA = DataComponentType.named("custom_data");
    public static final DataComponentType<Integer> MAX_STACK_SIZE = DataComponentType.named("max_stack_size");
    public static final DataComponentType<Integer> MAX_DAMAGE = DataComponentType.named("max_damage");
    public static final DataComponentType<Integer> DAMAGE = DataComponentType.named("damage");
    public static final DataComponentType<Component> CUSTOM_NAME = DataComponentType.named("custom_name");
    public static final DataComponentType<Component> ITEM_NAME = DataComponentType.named("item_name");
    public static final DataComponentType<Identifier> ITEM_MODEL = DataComponentType.named("item_model");
    public static final DataComponentType<CustomModelData> CUSTOM_MODEL_DATA = DataComponentType.named("custom_model_data");
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = DataComponentType.named("enchantments");
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = DataComponentType.named("enchantment_glint_override");
    public static final DataComponentType<FoodProperties> FOOD = DataComponentType.named("food");
    public static final DataComponentType<Consumable> CONSUMABLE = DataComponentType.named("consumable");
    public static final DataComponentType<UseEffects> USE_EFFECTS = DataComponentType.named("use_effects");
    public static final DataComponentType<Repairable> REPAIRABLE = DataComponentType.named("repairable");
    public static final DataComponentType<Equippable> EQUIPPABLE = DataComponentType.named("equippable");
    public static final DataComponentType<DyedItemColor> DYED_COLOR = DataComponentType.named("dyed_color");
    public static final DataComponentType<BundleContents> BUNDLE_CONTENTS = DataComponentType.named("bundle_contents");
    public static final DataComponentType<BannerPatternLayers> BANNER_PATTERNS = DataComponentType.named("banner_patterns");
    public static final DataComponentType<DyeColor> BASE_COLOR = DataComponentType.named("base_color");

    private DataComponents() {
    }
}
