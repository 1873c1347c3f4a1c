package net.draberia.viabedrock.api.model.container.block;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.LongTag;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.recipe.ItemDescriptor;
import net.draberia.viabedrock.protocol.model.recipe.ShapelessRecipe;
import net.draberia.viabedrock.protocol.storage.CraftingDataStorage;
import net.draberia.viabedrock.protocol.storage.MapTracker;

/**
 * What a cartography table makes of its input and additional item.
 */
final class CartographyRecipes {

    private static final String TAG = "cartography_table";
    private static final int MAX_SCALE = 4;

    private CartographyRecipes() {
    }

    /**
     * The Bedrock map id a map item carries, or null.
     */
    static Long mapId(final BedrockItem item) {
        return item.tag() != null && item.tag().get("map_uuid") instanceof final LongTag id ? id.asLong() : null;
    }

    /**
     * New maps (from paper, with a compass for a locator map) need a cartography recipe of the
     * server that takes exactly the two items. A filled map is renamed when alone and the name
     * differs, extended with paper below the largest scale, cloned with an empty map, locked with
     * a glass pane unless already locked, and given a locator with a compass. A matching server
     * recipe lends its network id to the request; null when nothing applies.
     */
    static Selection select(
        final List<CraftingDataStorage> recipes,
        final BedrockItem input,
        final String inputId,
        final BedrockItem additional,
        final String additionalId,
        final MapTracker.MapData mapData,
        final List<Long> creationMapIds,
        final String rename,
        final BiPredicate<ItemDescriptor, BedrockItem> matches
    ) {
        if (input.isEmpty()) {
            return null;
        }
        final CraftingDataStorage recipe = recipe(recipes, input, additional, matches);
        if ("minecraft:paper".equals(inputId)) {
            if (recipe == null || !(recipe.recipe() instanceof final ShapelessRecipe shapeless) || shapeless.getResults().isEmpty()) {
                return null;
            }
            final Operation operation = additional.isEmpty() ? Operation.CREATE : Operation.CREATE_LOCATOR;
            return new Selection(shapeless.getResults().getFirst().copy(), operation, 1, additional.isEmpty() ? 0 : 1, recipe.networkId());
        }
        if (!"minecraft:filled_map".equals(inputId)) {
            return null;
        }
        final int networkId = recipe == null ? 0 : recipe.networkId();
        final BedrockItem result = input.copy();
        result.setAmount(1);
        result.setNetId(null);
        final CompoundTag tag = result.tag() == null ? new CompoundTag() : result.tag();
        result.setTag(tag);
        final boolean locked = mapData != null && mapData.locked();
        if (additional.isEmpty()) {
            final CompoundTag display = tag.getCompoundTag("display");
            final String current = display == null ? "" : display.getString("Name", "");
            if (rename.isEmpty() || rename.equals(current)) {
                return null;
            }
            final CompoundTag named = display == null ? new CompoundTag() : display;
            named.putString("Name", rename);
            tag.put("display", named);
            return new Selection(result, Operation.RENAME, 1, 0, networkId);
        }
        return switch (additionalId == null ? "" : additionalId) {
            case "minecraft:paper" -> {
                final int scale = mapData == null ? 0 : mapData.scale();
                if (locked || scale >= MAX_SCALE) {
                    yield null;
                }
                tag.putInt("map_scale", scale + 1);
                tag.putBoolean("map_is_scaling", true);
                yield new Selection(result, Operation.EXTEND, 1, 1, networkId);
            }
            case "minecraft:empty_map" -> {
                result.setAmount(2);
                yield new Selection(result, Operation.CLONE, 1, 1, networkId);
            }
            case "minecraft:glass_pane" -> locked ? null : new Selection(result, Operation.LOCK, 1, 1, networkId);
            case "minecraft:compass" -> {
                tag.putBoolean("map_display_players", true);
                yield new Selection(result, Operation.LOCATOR, 1, 1, networkId);
            }
            default -> null;
        };
    }

    /**
     * The first shapeless cartography recipe whose ingredients are exactly the non-empty items.
     */
    private static CraftingDataStorage recipe(final List<CraftingDataStorage> recipes, final BedrockItem input, final BedrockItem additional,
                                              final BiPredicate<ItemDescriptor, BedrockItem> matches) {
        final List<BedrockItem> items = new ArrayList<>(List.of(input));
        if (!additional.isEmpty()) {
            items.add(additional);
        }
        for (CraftingDataStorage data : recipes) {
            if (!(data.recipe() instanceof final ShapelessRecipe shapeless) || !TAG.equals(shapeless.getRecipeTag())
                || shapeless.getIngredients().size() != items.size()) {
                continue;
            }
            boolean all = true;
            for (int index = 0; index < items.size() && all; index++) {
                all = matches.test(shapeless.getIngredients().get(index), items.get(index));
            }
            if (all) {
                return data;
            }
        }
        return null;
    }

    record Selection(BedrockItem result, Operation operation, int inputCount, int additionalCount, int networkId) {
    }

    enum Operation {
        CREATE,
        CREATE_LOCATOR,
        LOCATOR,
        RENAME,
        CLONE,
        EXTEND,
        LOCK
    }

}
