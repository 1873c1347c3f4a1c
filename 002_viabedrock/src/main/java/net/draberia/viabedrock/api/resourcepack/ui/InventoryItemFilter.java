package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonElement;

/**
 * The darkening of an item cell: a disabled_filter darkens to half, a filtered_light_multiplier
 * value (0..1) to that fraction.
 */
public final class InventoryItemFilter {

    public static final float DISABLED_MULTIPLIER = 0.5F;

    private InventoryItemFilter() {
    }

    /**
     * The multiplier for an item: the bound value clamped to 0..1 when it is a number, else 1, and
     * at most DISABLED_MULTIPLIER while the disabled filter shows.
     */
    public static float lightMultiplier(final boolean disabledFilter, final JsonElement light) {
        float multiplier = 1.0F;
        if (light != null && light.isJsonPrimitive() && light.getAsJsonPrimitive().isNumber()) {
            final float value = light.getAsFloat();
            if (Float.isFinite(value)) multiplier = Math.clamp(value, 0.0F, 1.0F);
        }
        return disabledFilter ? Math.min(multiplier, DISABLED_MULTIPLIER) : multiplier;
    }

    /**
     * Scales the red, green and blue channels of an ARGB color, keeping its alpha.
     */
    public static int color(final int argb, final float multiplier) {
        final int red = Math.round((argb >> 16 & 0xFF) * multiplier);
        final int green = Math.round((argb >> 8 & 0xFF) * multiplier);
        final int blue = Math.round((argb & 0xFF) * multiplier);
        return argb & 0xFF000000 | red << 16 | green << 8 | blue;
    }
}
