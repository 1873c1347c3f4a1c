// Stand-in for the game's class net.minecraft.world.item.Items: the items 001 names, registered by name.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Items {
    public static final Item AIR = register("air");
    public static final Item ANVIL = register("anvil");
    public static final Item AZALEA = register("azalea");
    public static final Item BOW = register("bow");
    public static final Item BUCKET = register("bucket");
    public static final Item FILLED_MAP = register("filled_map");
    public static final Item CALIBRATED_SCULK_SENSOR = register("calibrated_sculk_sensor");
    public static final Item CHAINMAIL_BOOTS = register("chainmail_boots");
    public static final Item CHAINMAIL_CHESTPLATE = register("chainmail_chestplate");
    public static final Item CHAINMAIL_HELMET = register("chainmail_helmet");
    public static final Item CHAINMAIL_LEGGINGS = register("chainmail_leggings");
    public static final Item CHAIN_COMMAND_BLOCK = register("chain_command_block");
    public static final Item CHIPPED_ANVIL = register("chipped_anvil");
    public static final Item COMMAND_BLOCK = register("command_block");
    public static final Item COMPOSTER = register("composter");
    public static final Item COPPER_HORSE_ARMOR = register("copper_horse_armor");
    public static final Item CRAFTER = register("crafter");
    public static final Item DAMAGED_ANVIL = register("damaged_anvil");
    public static final Item DIAMOND_BOOTS = register("diamond_boots");
    public static final Item DIAMOND_CHESTPLATE = register("diamond_chestplate");
    public static final Item DIAMOND_HELMET = register("diamond_helmet");
    public static final Item DIAMOND_HORSE_ARMOR = register("diamond_horse_armor");
    public static final Item DIAMOND_LEGGINGS = register("diamond_leggings");
    public static final Item DRAGON_EGG = register("dragon_egg");
    public static final Item ELYTRA = register("elytra");
    public static final Item END_PORTAL_FRAME = register("end_portal_frame");
    public static final Item FLOWERING_AZALEA = register("flowering_azalea");
    public static final Item GOLDEN_BOOTS = register("golden_boots");
    public static final Item GOLDEN_CHESTPLATE = register("golden_chestplate");
    public static final Item GOLDEN_HELMET = register("golden_helmet");
    public static final Item GOLDEN_HORSE_ARMOR = register("golden_horse_armor");
    public static final Item GOLDEN_LEGGINGS = register("golden_leggings");
    public static final Item GRINDSTONE = register("grindstone");
    public static final Item IRON_BOOTS = register("iron_boots");
    public static final Item IRON_CHESTPLATE = register("iron_chestplate");
    public static final Item IRON_HELMET = register("iron_helmet");
    public static final Item IRON_HORSE_ARMOR = register("iron_horse_armor");
    public static final Item IRON_LEGGINGS = register("iron_leggings");
    public static final Item LEATHER_BOOTS = register("leather_boots");
    public static final Item LEATHER_CHESTPLATE = register("leather_chestplate");
    public static final Item LEATHER_HELMET = register("leather_helmet");
    public static final Item LEATHER_HORSE_ARMOR = register("leather_horse_armor");
    public static final Item LEATHER_LEGGINGS = register("leather_leggings");
    public static final Item LECTERN = register("lectern");
    public static final Item LOOM = register("loom");
    public static final Item NETHERITE_HORSE_ARMOR = register("netherite_horse_armor");
    public static final Item NETHERITE_UPGRADE_SMITHING_TEMPLATE = register("netherite_upgrade_smithing_template");
    public static final Item REPEATING_COMMAND_BLOCK = register("repeating_command_block");
    public static final Item SCAFFOLDING = register("scaffolding");
    public static final Item SCULK_SENSOR = register("sculk_sensor");
    public static final Item STONECUTTER = register("stonecutter");
    public static final Item TURTLE_HELMET = register("turtle_helmet");
    public static final Item WOLF_ARMOR = register("wolf_armor");
    public static final DyedItemSet CARPET = new DyedItemSet("carpet");

    private Items() {
    }

    static Item register(final String name) {
        final ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ITEM, key, new Item(new Item.Properties().setId(key)));
    }
}
