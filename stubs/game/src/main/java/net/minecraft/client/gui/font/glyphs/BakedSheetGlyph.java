// Stand-in for the game's client class BakedSheetGlyph (plain).
package net.minecraft.client.gui.font.glyphs;

import com.mojang.blaze3d.font.GlyphInfo;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.GlyphRenderTypes;
import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.network.chat.Style;
import org.joml.Matrix4fc;

public class BakedSheetGlyph implements BakedGlyph {
    private final GlyphInfo info;
    private final GlyphRenderTypes renderTypes;
    private final GpuTextureView textureView;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;
    private final float left;
    private final float right;
    private final float up;
    private final float down;

    public BakedSheetGlyph(final GlyphInfo info, final GlyphRenderTypes renderTypes, final GpuTextureView textureView, final float u0, final float u1, final float v0, final float v1, final float left, final float right, final float up, final float down) {
        this.info = info;
        this.renderTypes = renderTypes;
        this.textureView = textureView;
        this.u0 = u0;
        this.u1 = u1;
        this.v0 = v0;
        this.v1 = v1;
        this.left = left;
        this.right = right;
        this.up = up;
        this.down = down;
    }

    @Override
    public GlyphInfo info() {
        return this.info;
    }

    @Override
    public TextRenderable.Styled createGlyph(final float x, final float y, final int color, final int shadowColor, final Style style, final float boldOffset, final float shadowOffset) {
        // Shadow colour, bold offset and shadow offset are ignored, and render applies no italic
        // slant, unlike the game, which draws shadow and bold copies and skews italic glyphs.
        return new GlyphInstance(x, y, color, style);
    }

    private final class GlyphInstance implements TextRenderable.Styled {
        private final float x;
        private final float y;
        private final int color;
        private final Style style;

        private GlyphInstance(final float x, final float y, final int color, final Style style) {
            this.x = x;
            this.y = y;
            this.color = color;
            this.style = style;
        }

        @Override
        public void render(final Matrix4fc pose, final VertexConsumer vertices, final int light, final boolean inverseDepth) {
            final float x0 = this.x + BakedSheetGlyph.this.left;
            final float x1 = this.x + BakedSheetGlyph.this.right;
            final float y0 = this.y + BakedSheetGlyph.this.up;
            final float y1 = this.y + BakedSheetGlyph.this.down;
            vertices.addVertex(pose, x0, y0, 0.0F).setColor(this.color).setUv(BakedSheetGlyph.this.u0, BakedSheetGlyph.this.v0).setLight(light);
            vertices.addVertex(pose, x0, y1, 0.0F).setColor(this.color).setUv(BakedSheetGlyph.this.u0, BakedSheetGlyph.this.v1).setLight(light);
            vertices.addVertex(pose, x1, y1, 0.0F).setColor(this.color).setUv(BakedSheetGlyph.this.u1, BakedSheetGlyph.this.v1).setLight(light);
            vertices.addVertex(pose, x1, y0, 0.0F).setColor(this.color).setUv(BakedSheetGlyph.this.u1, BakedSheetGlyph.this.v0).setLight(light);
        }

        @Override
        public RenderType renderType(final Font.DisplayMode mode) {
            return BakedSheetGlyph.this.renderTypes.select(mode);
        }

        @Override
        public GpuTextureView textureView() {
            return BakedSheetGlyph.this.textureView;
        }

        @Override
        public RenderPipeline guiPipeline() {
            return BakedSheetGlyph.this.renderTypes.guiPipeline();
        }

        @Override
        public Style style() {
            return this.style;
        }

        @Override
        public float left() {
            return this.x + BakedSheetGlyph.this.left;
        }

        @Override
        public float top() {
            return this.y + BakedSheetGlyph.this.up;
        }

        @Override
        public float right() {
            return this.x + BakedSheetGlyph.this.right;
        }

        @Override
        public float bottom() {
            return this.y + BakedSheetGlyph.this.down;
        }
    }
}
