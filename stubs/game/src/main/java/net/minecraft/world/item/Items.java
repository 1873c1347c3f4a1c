// Stand-in for the game's class net.minecraft.world.item.Items: the game's items, registered by name in id order (the Java items of the translator's mapping data); the ones 001 names.
package net.minecraft.world.item;

import java.util.Comparator;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Items {
    static {
        BuiltInRegistries.GAME_DATA.getAsJsonObject("java_items").entrySet().stream().sorted(Comparator.comparingInt(item -> item.getValue().getAsInt())).forEach(item -> {
            final ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.parse(item.getKey()));
            // Every item is a plain Item with empty properties, unlike the game's, whose items
            // have their own classes and components such as stack size and durability, so a check
            // such as instanceof BlockItem fails here.
            Registry.register(BuiltInRegistries.ITEM, key, new Item(new Item.Properties().setId(key)));
        });
    }

    public static final Item AIR = get("air");
    public static final Item ANVIL = get("anvil");
    public static final Item AZALEA = get("azalea");
    public static final Item BOW = get("bow");
    public static final Item BUCKET = get("bucket");
    public static final Item FILLED_MAP = get("filled_map");
    public static final Item CALIBRATED_SCULK_SENSOR = get("calibrated_sculk_sensor");
    public static final Item CHAINMAIL_BOOTS = get("chainmail_boots");
    public static final Item CHAINMAIL_CHESTPLATE = get("chainmail_chestplate");
    public static final Item CHAINMAIL_HELMET = get("chainmail_helmet");
    public static final Item CHAINMAIL_LEGGINGS = get("chainmail_leggings");
    public static final Item CHAIN_COMMAND_BLOCK = get("chain_command_block");
    public static final Item CHIPPED_ANVIL = get("chipped_anvil");
    public static final Item COMMAND_BLOCK = get("command_block");
    public static final Item COMPOSTER = get("composter");
    public static final Item COPPER_HORSE_ARMOR = get("copper_horse_armor");
    public static final Item CRAFTER = get("crafter");
    public static final Item DAMAGED_ANVIL = get("damaged_anvil");
    public static final Item DIAMOND_BOOTS = get("diamond_boots");
    public static final Item DIAMOND_CHESTPLATE = get("diamond_chestplate");
    public static final Item DIAMOND_HELMET = get("diamond_helmet");
    public static final Item DIAMOND_HORSE_ARMOR = get("diamond_horse_armor");
    public static final Item DIAMOND_LEGGINGS = get("diamond_leggings");
    public static final Item DRAGON_EGG = get("dragon_egg");
    public static final Item ELYTRA = get("elytra");
    public static final Item END_PORTAL_FRAME = get("end_portal_frame");
    public static final Item FLOWERING_AZALEA = get("flowering_azalea");
    public static final Item GOLDEN_BOOTS = get("golden_boots");
    public static final Item GOLDEN_CHESTPLATE = get("golden_chestplate");
    public static final Item GOLDEN_HELMET = get("golden_helmet");
    public static final Item GOLDEN_HORSE_ARMOR = get("golden_horse_armor");
    public static final Item GOLDEN_LEGGINGS = get("golden_leggings");
    public static final Item GRINDSTONE = get("grindstone");
    public static final Item IRON_BOOTS = get("iron_boots");
    public static final Item IRON_CHESTPLATE = get("iron_chestplate");
    public static final Item IRON_HELMET = get("iron_helmet");
    public static final Item IRON_HORSE_ARMOR = get("iron_horse_armor");
    public static final Item IRON_LEGGINGS = get("iron_leggings");
    public static final Item LEATHER_BOOTS = get("leather_boots");
    public static final Item LEATHER_CHESTPLATE = get("leather_chestplate");
    public static final Item LEATHER_HELMET = get("leather_helmet");
    public static final Item LEATHER_HORSE_ARMOR = get("leather_horse_armor");
    public static final Item LEATHER_LEGGINGS = get("leather_leggings");
    public static final Item LECTERN = get("lectern");
    public static final Item LOOM = get("loom");
    public static final Item NETHERITE_HORSE_ARMOR = get("netherite_horse_armor");
    public static final Item NETHERITE_UPGRADE_SMITHING_TEMPLATE = get("netherite_upgrade_smithing_template");
    public static final Item REPEATING_COMMAND_BLOCK = get("repeating_command_block");
    public static final Item SCAFFOLDING = get("scaffolding");
    public static final Item SCULK_SENSOR = get("sculk_sensor");
    public static final Item STONECUTTER = get("stonecutter");
    public static final Item TURTLE_HELMET = get("turtle_helmet");
    public static final Item WOLF_ARMOR = get("wolf_armor");
    /**
     * The game has one field per carpet color, and this set stands for them, picked by color.
     */
    public static final DyedItemSet CARPET = new DyedItemSet("carpet");

    private Items() {
    }

    static Item get(final String name) {
        return BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(name));
    }
}
