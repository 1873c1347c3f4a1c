/*
 * Holds the opacity and light multiplier used to draw items in a native inventory UI, and reads
 * them from a UI node's disabled_filter_visible and filtered_light_multiplier properties. extract
 * installs a style on the graphics object only while a callback runs. apply rewrites a blit's
 * packed color with the style: it tints by the light multiplier and scales every byte by opacity.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockGuiItemStyle;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;

import net.minecraft.client.renderer.state.gui.BlitRenderState;
import net.draberia.viabedrock.api.resourcepack.ui.InventoryItemFilter;

public record NativeInventoryItemStyle(float opacity, float lightMultiplier) {
    public static final NativeInventoryItemStyle NORMAL = new NativeInventoryItemStyle(1, 1);

    /**
     * Opacity must be finite and within [0, 1]; NaN fails the isFinite test. lightMultiplier is
     * not checked here.
     */
    public NativeInventoryItemStyle {
        if (!Float.isFinite(opacity) || opacity < 0 || opacity > 1) {
            throw new IllegalArgumentException("Invalid native item opacity");
        }
    }

    /**
     * parentOpacity is used as is, so a value outside [0, 1] throws from the constructor. The
     * disabled filter counts only when the property is a JSON boolean true.
     */
    static NativeInventoryItemStyle from(final NativeUiScene.Node node, final float parentOpacity) {
        final JsonElement disabledFilterElement = node.get("disabled_filter_visible");
        final boolean disabledFilter = disabledFilterElement != null && disabledFilterElement.isJsonPrimitive()
            && disabledFilterElement.getAsJsonPrimitive().isBoolean() && disabledFilterElement.getAsBoolean();
        final JsonElement lightElement = node.get("filtered_light_multiplier");
        // ViaBedrock expects its relocated Gson types
        com.viaversion.viaversion.libs.gson.JsonElement light = null;
        // Only boolean or number primitives are copied across. Strings, arrays, objects or an
        // absent property leave light null, and that null is passed on to InventoryItemFilter.
        if (lightElement != null && lightElement.isJsonPrimitive()) {
            final JsonPrimitive primitive = lightElement.getAsJsonPrimitive();
            if (primitive.isBoolean()) light = new com.viaversion.viaversion.libs.gson.JsonPrimitive(primitive.getAsBoolean());
            else if (primitive.isNumber()) light = new com.viaversion.viaversion.libs.gson.JsonPrimitive(primitive.getAsNumber());
        }
        return new NativeInventoryItemStyle(parentOpacity, InventoryItemFilter.lightMultiplier(disabledFilter, light));
    }

    public static void extract(
        final IBedrockGuiItemStyle graphics,
        final NativeInventoryItemStyle style,
        final Runnable extraction
    ) {
        // The previous style is restored in finally, so a throwing callback cannot leave this
        // style installed, and nested calls unwind in order.
        final NativeInventoryItemStyle previous = graphics.stackanvil$itemStyle();
        graphics.stackanvil$itemStyle(style);
        try {
            extraction.run();
        } finally {
            graphics.stackanvil$itemStyle(previous);
        }
    }

    public static BlitRenderState apply(final BlitRenderState blit, final NativeInventoryItemStyle style) {
        // Record equality means only opacity 1 with multiplier 1 exactly skips the rewrite.
        if (style.equals(NORMAL)) return blit;
        final int rgb = InventoryItemFilter.color(blit.color(), style.lightMultiplier);
        int color = 0;
        // Each of the four bytes, including alpha in the top byte, is scaled by opacity and
        // rounded. Because opacity is at most 1, no byte can overflow into the next. For example,
        // 0xFF at opacity 0.5 gives round(127.5) = 128, which is 0x80.
        for (int shift = 0; shift < 32; shift += 8) {
            color |= Math.round(((rgb >>> shift) & 0xFF) * style.opacity) << shift;
        }
        // Every field except color is copied unchanged into the new state.
        return new BlitRenderState(blit.pipeline(), blit.textureSetup(), blit.pose(), blit.x0(), blit.y0(), blit.x1(), blit.y1(), blit.u0(), blit.u1(), blit.v0(), blit.v1(), color, blit.scissorArea(), blit.bounds());
    }
}
