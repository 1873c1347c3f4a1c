package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.minecraft.item.Item;

import java.util.Map;

import net.draberia.viabedrock.api.resourcepack.ui.CookingUi;
import net.draberia.viabedrock.api.resourcepack.ui.JsonUiProgram;

/**
 * The native furnace screen of a menu: its view with the recipe book, and the preview item of
 * every catalog recipe. sequence names the presentation, updateSequence orders its updates.
 */
public record NativeCookingMessage(int context, int menuId, long sequence, long updateSequence, CookingUi.MenuView view,
                                   Map<Integer, Item> recipeItems) {

    public static final String CHANNEL = "viabedrock:native_cooking_v1";

    public NativeCookingMessage {
        if (context < 0 || menuId < 0 || view == null) throw new IllegalArgumentException("Invalid native cooking message");
        recipeItems = Map.copyOf(recipeItems);
    }

    public CookingUi ui(final JsonUiProgram program) {
        return CookingUi.forContext(program, this.view.family());
    }
}
