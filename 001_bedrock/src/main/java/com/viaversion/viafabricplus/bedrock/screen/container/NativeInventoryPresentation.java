package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.item.ItemStack;
import net.draberia.viabedrock.api.resourcepack.ui.BundleTooltipUi;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;

/** What a native inventory screen shows: a scene for the current menu state, redrawn when revision() moves. */
interface NativeInventoryPresentation {
    long revision();

    Frame resolve(int menuId, String title, List<ContainerUi.Slot> slots, Map<String, JsonElement> cursor, Boolean showTags,
                  BundleTooltipUi.View tooltip);

    /**
     * A resolved scene: how many of its slots are container slots, the recipe items it shows, the
     * recipe actions each of them offers and the ghost stacks of the crafting preview.
     */
    record Frame(JsonObject scene, int containerSlots, Map<Integer, ItemStack> recipes, Map<Integer, Set<String>> recipeActions,
                 Map<Integer, ItemStack> craftingPreview) {
        Frame(JsonObject scene, int containerSlots, Map<Integer, ItemStack> recipes, Map<Integer, Set<String>> recipeActions) {
            this(scene, containerSlots, recipes, recipeActions, Map.of());
        }
    }
}
