/*
 * Wraps a baked sheet glyph so that Bedrock bitmap-font text carries its atlas cell into the GUI
 * shader. createGlyph builds an Instance that holds the normal styled glyph, plus an upright copy
 * for italics, and a pipeline picked from the Sampling mode. On the GUI path (inverse depth),
 * Instance sends the upright glyph's vertices through a fresh CellVertices. CellVertices snaps and
 * rounds positions, shears italic quads by one unit per corner, and tags each vertex with the
 * cell's position and size. Every other render draws the source glyph unchanged.
 */
package com.viaversion.viafabricplus.bedrock.render.font;

import com.mojang.blaze3d.font.GlyphInfo;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiViewport;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.client.gui.font.glyphs.BakedGlyph;
import net.minecraft.client.gui.font.glyphs.BakedSheetGlyph;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.network.chat.Style;

import org.joml.Matrix4fc;

final class BedrockBitmapGlyph implements BakedGlyph {

    private final BakedSheetGlyph glyph;
    private final BedrockBitmapFont.Cell cell;
    /**
     * Picks only the GUI pipeline in createGlyph; the non-GUI path always takes the source glyph's
     * render type.
     */
    private final Sampling sampling;

    BedrockBitmapGlyph(final BakedSheetGlyph glyph, final BedrockBitmapFont.Cell cell, final Sampling sampling) {
        this.sampling = sampling;
        this.glyph = glyph;
        this.cell = cell;
    }

    @Override
    public GlyphInfo info() {
        return this.glyph.info();
    }

    @Override
    public TextRenderable.Styled createGlyph(
            final float x,
            final float y,
            final int color,
            final int shadowColor,
            final Style style,
            final float boldOffset,
            final float shadowOffset
    ) {
        // The GUI path draws an upright glyph and applies the italic shear itself in CellVertices
        final TextRenderable.Styled source = this.glyph.createGlyph(x, y, color, shadowColor, style, boldOffset, shadowOffset);
        // Italic text needs a second glyph built with italics off, while non-italic text reuses
        // the source, so both fields hold the same object.
        final TextRenderable.Styled gui = style.isItalic()
            ? this.glyph.createGlyph(x, y, color, shadowColor, style.withItalic(Boolean.FALSE), boldOffset, shadowOffset)
            : source;
        final RenderPipeline pipeline = switch (this.sampling) {
            case POINT -> BedrockBitmapPipeline.GUI;
            // UNICODE smooths only when the native UI viewport's scale is exactly 1; at any other
            // scale it falls back to the point-sampled pipeline.
            case UNICODE -> NativeUiViewport.current().scale() == 1 ? BedrockBitmapPipeline.GUI_SMOOTH : BedrockBitmapPipeline.GUI;
            case COVERAGE -> BedrockBitmapPipeline.GUI_COVERAGE;
        };
        // The italic flag comes from the original style because the gui glyph was built without
        // it; it drives both the manual shear and the widened bounds.
        return new Instance(source, gui, this.cell, style.isItalic(), pipeline);
    }

    // Snaps a coordinate to 1/256 of a raster pixel at the given GUI scale
    static float rasterSnap(final float value, final int guiScale) {
        final float rasterScale = 256.0F * guiScale;

        // Math.rint rounds to the nearest step, with ties to even: at guiScale 2 the step is
        // 1/512, so 1.3 becomes 666/512 = 1.30078125.
        return (float) Math.rint(value * rasterScale) / rasterScale;
    }

    enum Sampling {
        POINT,
        UNICODE,
        COVERAGE,
    }

    private record Instance(
            TextRenderable.Styled source,
            TextRenderable.Styled gui,
            BedrockBitmapFont.Cell cell,
            boolean italic,
            RenderPipeline pipeline
    ) implements TextRenderable.Styled {

        @Override
        public void render(final Matrix4fc pose, final VertexConsumer vertices, final int light, final boolean inverseDepth) {
            if (inverseDepth) {
                // A new CellVertices is made per call, so its corner counter starts at zero for
                // each glyph, and the current window GUI scale sets the snap grid.
                this.gui.render(
                    pose,
                    new CellVertices(vertices, this.cell, Minecraft.getInstance().getWindow().getGuiScale(), this.italic),
                    light,
                    true
                );
            } else {
                // The source glyph keeps its own italic handling here, and gets no snapping and no
                // cell data.
                this.source.render(pose, vertices, light, false);
            }
        }

        @Override
        public RenderType renderType(final Font.DisplayMode mode) {
            return this.source.renderType(mode);
        }

        @Override
        public GpuTextureView textureView() {
            return this.source.textureView();
        }

        public RenderPipeline guiPipeline() {
            return this.pipeline;
        }

        @Override
        public Style style() {
            return this.source.style();
        }

        @Override
        public float left() {
            // The shear moves corners up to one unit either way, so italic bounds reach one unit
            // past the upright glyph unless the source reaches further; source left 10.5 with gui
            // left 10 gives 9.
            return this.italic ? Math.min(this.source.left(), this.gui.left() - 1.0F) : this.source.left();
        }

        @Override
        public float top() {
            return this.source.top();
        }

        @Override
        public float right() {
            return this.italic ? Math.max(this.source.right(), this.gui.right() + 1.0F) : this.source.right();
        }

        @Override
        public float bottom() {
            return this.source.bottom();
        }

        @Override
        public float activeLeft() {
            // The active bounds widen the same way; top and bottom stay put because the shear only
            // changes x.
            return this.italic ? Math.min(this.source.activeLeft(), this.gui.activeLeft() - 1.0F) : this.source.activeLeft();
        }

        @Override
        public float activeTop() {
            return this.source.activeTop();
        }

        @Override
        public float activeRight() {
            return this.italic ? Math.max(this.source.activeRight(), this.gui.activeRight() + 1.0F) : this.source.activeRight();
        }

        @Override
        public float activeBottom() {
            return this.source.activeBottom();
        }

    }

    // Forwards glyph vertices, snapping positions, applying the italic shear per quad corner and attaching the
    // atlas cell as UV1/UV3
    private static final class CellVertices implements VertexConsumer {

        private final VertexConsumer target;
        private final BedrockBitmapFont.Cell cell;
        private final int guiScale;
        private final boolean italic;
        /**
         * Counts vertices from the pose overload; the low two bits give the corner within the
         * current quad, which assumes four vertices per quad.
         */
        private int vertex;

        private CellVertices(
                final VertexConsumer target,
                final BedrockBitmapFont.Cell cell,
                final int guiScale,
                final boolean italic
        ) {
            this.target = target;
            this.cell = cell;
            this.guiScale = guiScale;
            this.italic = italic;
        }

        @Override
        public VertexConsumer addVertex(final float x, final float y, final float z) {
            // Both axes snap to the 1/(256*guiScale) grid; at GUI scale 3, y = 2.0 stays on the
            // grid and ends as 2.0 - 1/768.
            this.target.addVertex(
                BedrockBitmapGlyph.rasterSnap(x, this.guiScale),
                // Shifted up by one snap step
                BedrockBitmapGlyph.rasterSnap(y, this.guiScale) - 1.0F / (256 * this.guiScale),
                z
            );

            return this;
        }

        @Override
        public VertexConsumer addVertex(final Matrix4fc pose, final float x, final float y, final float z) {
            final int corner = this.vertex++ & 3;
            // Corners 1 and 2 shift x by -1 and corners 0 and 3 by +1, so a quad's two edges slide
            // opposite ways; non-italic glyphs get no offset.
            final float shear = this.italic ? corner != 0 && corner != 3 ? -1 : 1 : 0.0F;

            // The shear is added before the pose transform, and all three coordinates are rounded
            // to half precision before the interface's default pose overload runs.
            return VertexConsumer.super.addVertex(pose, half(x + shear), half(y), half(z));
        }

        // Rounds the value to half precision
        private static float half(final float value) {
            // Half precision keeps 11 significant bits, so 100.3 becomes 100.3125, and magnitudes
            // of 65520 or more become infinite.
            return Float.float16ToFloat(Float.floatToFloat16(value));
        }

        @Override
        public VertexConsumer setColor(final int r, final int g, final int b, final int a) {
            this.target.setColor(r, g, b, a);

            return this;
        }

        @Override
        public VertexConsumer setColor(final int color) {
            this.target.setColor(color);

            return this;
        }

        @Override
        public VertexConsumer setUv(final float u, final float v) {
            // Each vertex that sets its texture UV also gets the cell origin as UV1 and the cell
            // size as UV3, the two attributes BedrockBitmapPipeline adds.
            this.target.setUv(u, v)
                .setUv1(this.cell.x(), this.cell.y())
                .setUv3(this.cell.width(), this.cell.height());

            return this;
        }

        @Override
        public VertexConsumer setUv1(final int u, final int v) {
            this.target.setUv1(u, v);

            return this;
        }

        @Override
        public VertexConsumer setUv2(final int u, final int v) {
            this.target.setUv2(u, v);

            return this;
        }

        @Override
        public VertexConsumer setUv3(final float u, final float v) {
            this.target.setUv3(u, v);

            return this;
        }

        @Override
        public VertexConsumer setNormal(final float x, final float y, final float z) {
            this.target.setNormal(x, y, z);

            return this;
        }

        @Override
        public VertexConsumer setLineWidth(final float width) {
            this.target.setLineWidth(width);

            return this;
        }

    }

}
