package net.draberia.viabedrock.api.resourcepack.definition;

import java.util.Map;

/**
 * The item_texture.json names of vanilla items whose icon is not named after the item.
 */
public final class VanillaItemIcons {

    private static final Map<String, String> ICONS = Map.ofEntries(
        Map.entry("minecraft:bow", "bow_standby"),
        Map.entry("minecraft:crossbow", "crossbow_standby"),
        Map.entry("minecraft:fishing_rod", "fishing_rod_uncast"),
        Map.entry("minecraft:clock", "clock_item"),
        Map.entry("minecraft:compass", "compass_item"),
        Map.entry("minecraft:recovery_compass", "recovery_compass_item"),
        Map.entry("minecraft:glass_bottle", "potion_bottle_empty"),
        Map.entry("minecraft:potion", "potion_bottle_drinkable"),
        Map.entry("minecraft:water_bucket", "bucket_water"),
        Map.entry("minecraft:lava_bucket", "bucket_lava"),
        Map.entry("minecraft:milk_bucket", "bucket_milk"),
        Map.entry("minecraft:bucket", "bucket_empty")
    );

    private VanillaItemIcons() {
    }

    /**
     * The icon name of the item, or null if it is the item's name without namespace.
     */
    public static String icon(final String identifier) {
        return ICONS.get(identifier);
    }

}
