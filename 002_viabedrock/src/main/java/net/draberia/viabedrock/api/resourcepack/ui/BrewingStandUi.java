package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.util.List;
import java.util.Map;

/**
 * Progress bindings of the brewing stand from its data: remaining brew time in ticks, fuel left and
 * fuel per item.
 */
final class BrewingStandUi {

    /**
     * Ticks one brew takes.
     */
    static final int BREW_TICKS = 400;

    private BrewingStandUi() {
    }

    /**
     * #brewing_arrow_ratio and #brewing_bubbles_ratio are the clip ratios of the arrow and the
     * bubbles (1 hides all), #brewing_fuel_ratio the share of fuel left. Example: [100, 10, 20]
     * gives an arrow at 0.25, fuel at 0.5.
     */
    static Map<String, JsonElement> bindings(final List<Integer> data) {
        final int time = data.get(0);
        final int fuel = data.get(1);
        final int total = data.get(2);
        if (time < 0 || time > BREW_TICKS || fuel < 0 || total < 0 || fuel > total && total > 0) {
            throw new IllegalArgumentException("Invalid brewing stand data");
        }
        final boolean brewing = time > 0;
        // The bubbles rise in a 28-tick cycle while brewing.
        final float bubbles = brewing ? 1.0F - (float) (time % 28) / 28.0F : 0.0F;
        return Map.of(
            "#brewing_arrow_ratio", new JsonPrimitive(brewing ? (float) time / BREW_TICKS : 1.0F),
            "#brewing_bubbles_ratio", new JsonPrimitive(brewing ? 1.0F - bubbles : 1.0F),
            "#brewing_fuel_ratio", new JsonPrimitive(total > 0 ? 1.0F - (float) fuel / total : 1.0F)
        );
    }
}
