// Stand-in for the game's client class GlyphRenderTypes (plain).
package net.minecraft.client.gui.font;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public record GlyphRenderTypes(RenderType normal, RenderType seeThrough, RenderType polygonOffset, RenderPipeline guiPipeline) {
    public static GlyphRenderTypes createForColorTexture(final Identifier texture) {
        final RenderType text = RenderTypes.text(texture);
        // All three modes share one type here; the game builds separate see-through and
        // polygon-offset types.
        return new GlyphRenderTypes(text, text, text, RenderPipelines.GUI_TEXTURED);
    }

    public RenderType select(final Font.DisplayMode mode) {
        return switch (mode) {
            case NORMAL -> this.normal;
            case SEE_THROUGH -> this.seeThrough;
            case POLYGON_OFFSET -> this.polygonOffset;
        };
    }
}
