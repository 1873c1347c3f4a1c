/*
 * Turns Bedrock font pages from resource packs into glyph providers whose glyphs are all cut from
 * one image. Each loader reads and validates an atlas and a grid of codepoints, builds a Cell for
 * every non-zero codepoint and stores a Glyph in a map whose key set is exposed as the supported
 * glyphs. Baking is lazy: the first bake on the render thread wraps the image in a DynamicTexture
 * registered under a per-instance id, and every later glyph reuses that texture. Closing either
 * frees the image directly, if no texture was ever made, or releases the texture through the
 * texture manager on the render thread.
 */
package com.viaversion.viafabricplus.bedrock.render.font;

import com.mojang.blaze3d.font.GlyphInfo;
import com.mojang.blaze3d.font.GlyphProvider;
import com.mojang.blaze3d.font.UnbakedGlyph;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntBinaryOperator;

import net.minecraft.client.gui.font.GlyphRenderTypes;
import net.minecraft.client.gui.font.glyphs.BakedGlyph;
import net.minecraft.client.gui.font.glyphs.BakedSheetGlyph;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.MetadataSectionType;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceMetadata;

/**
 * Native Bedrock bitmap fonts: atlas pages cut cell by cell into glyphs that are baked onto their own texture.
 *
 * <p>Three kinds of page are handled: Unicode glyph pages, smooth font pages with a {@code .fontdata} advance table,
 * and bitmap pages whose atlas is named by their {@code .mcmeta} descriptor.</p>
 */
public final class BedrockBitmapFont implements GlyphProvider {
    /**
     * Shared counter that gives every instance its own texture id, so two pages never register
     * under the same name.
     */
    private static final AtomicLong NEXT_TEXTURE = new AtomicLong();

    /**
     * The advance table is a 4-byte header followed by one float for each of the 256 cells of a
     * 16x16 grid, so 1028 bytes in all.
     */
    private static final int SMOOTH_TABLE_BYTES = 4 + 0x100 * Float.BYTES;
    /**
     * A smooth cell spans this many glyph units (about 10.67) whatever its pixel size; table
     * advances are multiplied by the same value.
     */
    static final float SMOOTH_CELL_UNITS = 16.0F * 2.0F / 3.0F;
    static final float SMOOTH_CELL_TOP = -0.38F;

    /**
     * Owned by this provider until a texture wraps it; from then on close() releases the texture
     * instead of closing the image.
     */
    private final NativeImage image;
    private final BedrockBitmapGlyph.Sampling sampling;
    private final Identifier textureId;
    /**
     * Filled only by the loaders before the provider is returned, so the render thread sees a map
     * that no longer changes.
     */
    private final it.unimi.dsi.fastutil.ints.Int2ObjectMap<UnbakedGlyph> glyphs = new it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap<>();
    private final it.unimi.dsi.fastutil.ints.IntSet supportedGlyphs;

    /**
     * These three stay null until the first successful bake and are then set together.
     */
    private DynamicTexture texture;
    private TextureManager textureManager;
    private GlyphRenderTypes renderTypes;
    /**
     * Set by close() or by a failed texture registration; either way bake() refuses to run
     * afterwards.
     */
    private boolean closed;

    private BedrockBitmapFont(final NativeImage image, final BedrockBitmapGlyph.Sampling sampling) {
        // A live view of the key set, so it reflects glyphs the loaders put after construction.
        this.supportedGlyphs = it.unimi.dsi.fastutil.ints.IntSets.unmodifiable(this.glyphs.keySet());
        this.sampling = sampling;
        this.image = image;
        this.textureId = Identifier.fromNamespaceAndPath("viabedrock", "font/native_bitmap/" + NEXT_TEXTURE.getAndIncrement());
    }

    /** Whether the given file is a Unicode glyph page this provider loads. */
    public static boolean ownsUnicode(final Identifier font) {
        return font.getNamespace().equals("viabedrock") && font.getPath().matches("font/glyph_[0-9a-f]{2}\\.png");
    }

    /**
     * Cuts a Unicode atlas into grid cells, measuring each glyph's advance and bearing from its alpha.
     */
    public static GlyphProvider loadUnicode(final ResourceManager resources, final Identifier descriptor, final int[][] codepoints, final int fontHeight, final int ascent) throws java.io.IOException {
        final NativeImage image;
        try (InputStream input = resources.open(descriptor.withPrefix("textures/"))) {
            image = NativeImage.read(input);
        }

        try {
            // Width and height must divide evenly by the grid, e.g. a 256-pixel-wide atlas with 16
            // columns gives 16-pixel cells.
            if (codepoints.length == 0 || codepoints[0].length == 0 || image.getWidth() % codepoints[0].length != 0 || image.getHeight() % codepoints.length != 0) {
                throw new java.io.IOException("Invalid native Unicode atlas grid");
            }
            final int cellWidth = image.getWidth() / codepoints[0].length;
            final int cellHeight = image.getHeight() / codepoints.length;
            // A zero-width or zero-height image passes the modulo test above, so empty cells are
            // rejected here.
            if (cellWidth == 0 || cellHeight == 0) throw new java.io.IOException("Empty native Unicode atlas cells");

            final var font = new BedrockBitmapFont(image, BedrockBitmapGlyph.Sampling.UNICODE);
            for (int row = 0; row < codepoints.length; row++) {
                // Rows are checked only when reached, so a short row can fail after earlier glyphs
                // were stored; the catch below still closes the image.
                if (codepoints[row].length != codepoints[0].length) throw new java.io.IOException("Unequal native Unicode atlas rows");
                for (int column = 0; column < codepoints[row].length; column++) {
                    final int codepoint = codepoints[row][column];
                    // A zero codepoint marks an unused cell and yields no glyph.
                    if (codepoint == 0) continue;

                    final int x = column * cellWidth;
                    final int y = row * cellHeight;
                    // Samples the low byte of luminance-or-alpha, with coordinates relative to the
                    // cell's top-left corner.
                    final Metrics metrics = measure(codepoint, cellWidth, cellHeight, fontHeight, (left, top) -> image.getLuminanceOrAlpha(x + left, y + top) & 0xFF);
                    // Scales pixels to font height, e.g. fontHeight 8 on 16-pixel cells gives 0.5,
                    // and shifts the top by 7 minus the ascent.
                    final Cell cell = new Cell(x, y, cellWidth, cellHeight, image.getWidth(), image.getHeight(), (float) fontHeight / cellHeight, metrics.bearing(), 7 - ascent, 0.01F);
                    font.glyphs.put(codepoint, new Glyph(GlyphInfo.simple(metrics.advance()), cell, font));
                }
            }
            return font;
        } catch (final java.io.IOException | RuntimeException e) {
            // The provider is never returned on failure, so the image it holds must be closed
            // here.
            image.close();
            throw e;
        }
    }

    public static boolean ownsSmooth(final Identifier descriptor) {
        return descriptor.getNamespace().equals("viabedrock") && descriptor.getPath().matches("server_ui/[0-9a-f]{32}/[0-9a-f]{2}\\.png");
    }

    /**
     * Loads a square 16x16 smooth font page together with its {@code .fontdata} table of little-endian float advances.
     */
    public static GlyphProvider loadSmooth(final ResourceManager resources, final Identifier descriptor, final int[][] codepoints) throws java.io.IOException {
        final Resource resource = resources.getResourceOrThrow(descriptor.withPrefix("textures/"));
        // The advance table must sit beside the page in the same pack, with the .png suffix
        // swapped for .fontdata.
        final var advances = resource.source().getResource(PackType.CLIENT_RESOURCES, descriptor.withPrefix("textures/").withPath(path -> path.replaceFirst("\\.png$", ".fontdata")));
        if (advances == null) throw new java.io.IOException("Native smooth font page has no advance table");

        final byte[] encoded;
        try (InputStream input = advances.get()) {
            // Reading one byte past the expected size lets a longer file be caught by the
            // exact-length check below.
            encoded = input.readNBytes(SMOOTH_TABLE_BYTES + 1);
        }
        if (encoded.length != SMOOTH_TABLE_BYTES) throw new java.io.IOException("Invalid native smooth advance table");

        final NativeImage image;
        try (InputStream input = resource.open()) {
            image = NativeImage.read(input);
        }
        try {
            // Needs exactly 16 codepoint rows and a square image divisible into 16 cells per side.
            if (codepoints.length != 16 || image.getWidth() != image.getHeight() || image.getWidth() % 16 != 0) {
                throw new java.io.IOException("Invalid native smooth font page");
            }
            final int cellSize = image.getWidth() / 16;
            // For 32-pixel cells the scale is about 10.67 / 32 = 0.333 units per pixel.
            final float scale = SMOOTH_CELL_UNITS / cellSize;
            final var advance = ByteBuffer.wrap(encoded).order(ByteOrder.LITTLE_ENDIAN);
            final var font = new BedrockBitmapFont(image, BedrockBitmapGlyph.Sampling.COVERAGE);
            for (int row = 0; row < 16; row++) {
                if (codepoints[row].length != 16) throw new java.io.IOException("Invalid native smooth font row");
                for (int column = 0; column < 16; column++) {
                    final int codepoint = codepoints[row][column];
                    // Skips the 4-byte header, then indexes the grid row by row, e.g. row 1,
                    // column 2 reads at 4 + 18 * 4 = 76.
                    final float width = advance.getFloat(Float.BYTES + (row * 16 + column) * Float.BYTES);
                    // Widths outside 0..4 or non-finite are dropped; a width of 0.5 becomes an
                    // advance of about 5.33 units.
                    if (codepoint == 0 || !Float.isFinite(width) || width < 0.0F || width > 4.0F) continue;
                    final var cell = new Cell(column * cellSize, row * cellSize, cellSize, cellSize, image.getWidth(), image.getHeight(), scale, 0.0F, SMOOTH_CELL_TOP, 0.01F);
                    font.glyphs.put(codepoint, new Glyph(GlyphInfo.simple(width * SMOOTH_CELL_UNITS), cell, font));
                }
            }
            return font;
        } catch (final java.io.IOException | RuntimeException e) {
            image.close();
            throw e;
        }
    }

    /** Whether the given file is a bitmap page this provider can replace. */
    public static boolean ownsBitmap(final Identifier font) {
        return font.getNamespace().equals("viabedrock") && font.getPath().matches("font/bedrock_bitmap/(default8|ascii_sga)_[0-9]+\\.png");
    }

    /**
     * Replaces the source provider's glyphs with cells from the atlas named in the page's metadata, keeping the
     * original glyph metrics. Returns the source unchanged when the page has no such metadata.
     */
    public static GlyphProvider loadBitmap(final GlyphProvider source, final ResourceManager resources, final Identifier descriptor, final int[][] codepoints) throws java.io.IOException {
        // Kept nullable so the catch can tell whether an image was read before the failure.
        NativeImage image = null;
        try {
            final var resource = resources.getResourceOrThrow(descriptor.withPrefix("textures/"));
            final var pack = resource.source();
            final var supplier = pack.getResource(PackType.CLIENT_RESOURCES, descriptor.withPrefix("textures/").withSuffix(".mcmeta"));
            // Without a descriptor, and likewise without the layout section below, the source is
            // handed back open and unchanged.
            if (supplier == null) return source;

            final NativeLayout layout;
            try (InputStream input = supplier.get()) {
                final var section = ResourceMetadata.fromJsonStream(input).getSection(NativeLayout.TYPE);
                if (section.isEmpty()) return source;
                layout = section.get();
            }

            // The atlas is looked up only in the pack that supplied the page, not through the full
            // resource stack.
            final var atlas = pack.getResource(PackType.CLIENT_RESOURCES, layout.texture().withPrefix("textures/"));
            if (atlas == null) throw new java.io.IOException("Native font atlas is absent from its descriptor's pack");
            try (InputStream input = atlas.get()) {
                image = NativeImage.read(input);
            }
            // Width must be a multiple of 128 between 128 and 4096 and height at most 4096, which
            // keeps the cell sizes below whole numbers.
            if (image.getWidth() < 128 || image.getWidth() > 4096 || image.getWidth() % 128 != 0 || image.getHeight() > 4096 || codepoints.length == 0) {
                throw new java.io.IOException("Invalid native bitmap atlas");
            }

            final int cellWidth = image.getWidth() / 16;
            // Cell height scales the layout height by the atlas width relative to 128, e.g. a
            // 256-wide atlas with height 8 gives 16x16 cells.
            final int cellHeight = layout.height() * (image.getWidth() / 128);
            // Multiplying as long keeps a large row count from overflowing before the comparison.
            if ((long) cellHeight * codepoints.length > image.getHeight()) throw new java.io.IOException("Native bitmap cells exceed their atlas");

            final var font = new BedrockBitmapFont(image, BedrockBitmapGlyph.Sampling.POINT);
            for (int row = 0; row < codepoints.length; row++) {
                if (codepoints[row].length != 16) throw new java.io.IOException("Invalid native bitmap atlas row");
                for (int column = 0; column < 16; column++) {
                    final int codepoint = codepoints[row][column];
                    if (codepoint == 0) continue;
                    final var original = source.getGlyph(codepoint);
                    // Only codepoints the source already provides are replaced, and each keeps the
                    // source glyph's metrics.
                    if (original == null) continue;
                    font.glyphs.put(codepoint, new Glyph(original.info(), Cell.bitmap(column, row, cellWidth, cellHeight, image.getWidth(), image.getHeight(), layout.yOffset()), font));
                }
            }

            // The source is closed once its glyphs have been replaced, and also on the failure
            // path below.
            source.close();
            return font;
        } catch (final java.io.IOException | RuntimeException e) {
            if (image != null) image.close();
            source.close();
            throw e;
        }
    }

    /**
     * Scans column by column; a column with any non-zero sample moves right to one past it, so
     * left and right bound the inked columns.
     */
    static Metrics measure(final int codepoint, final int width, final int height, final int renderHeight, final IntBinaryOperator alpha) {
        int left = width;
        int right = 0;
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                if (alpha.applyAsInt(x, y) != 0) {
                    left = Math.min(left, x);
                    right = x + 1;
                    break;
                }
            }
        }
        // Blank cells get a fixed advance, except the ideographic space.
        if (left == width && codepoint != 0x3000) return new Metrics(4.0F, 0.0F);
        // Hangul syllables
        if (codepoint >= 0xAC00 && codepoint < 0xD7B0) return new Metrics(8.0F, 0.0F);
        // The ideographic space, kept out of the blank case above, lands in these ranges and gets
        // the full width too.
        if (fullWidth(codepoint)) return new Metrics(9.0F, 0.0F);

        final float scale = (float) renderHeight / height;
        // E.g. a 16-pixel cell at renderHeight 8 inked in columns 2..9 gives scale 0.5, advance 8
        // * 0.5 + 1 = 5 and bearing (1 - 2) * 0.5 = -0.5.
        return new Metrics((right - left) * scale + 1.0F, (1 - left) * scale);
    }

    private static boolean fullWidth(final int codepoint) {
        return codepoint >= 0x1100 && codepoint <= 0x11FF || codepoint >= 0x3000 && codepoint <= 0x30FF
            || codepoint >= 0x3130 && codepoint <= 0x318F || codepoint >= 0x3200 && codepoint <= 0x9FFF
            || codepoint >= 0xA960 && codepoint <= 0xA97F || codepoint >= 0xD7B0 && codepoint <= 0xD7FF
            || codepoint >= 0xF900 && codepoint <= 0xFAFF || codepoint >= 0xFF01 && codepoint <= 0xFF5E;
    }

    @Override
    public UnbakedGlyph getGlyph(final int codepoint) {
        return this.glyphs.get(codepoint);
    }

    @Override
    public it.unimi.dsi.fastutil.ints.IntSet getSupportedGlyphs() {
        return this.supportedGlyphs;
    }

    /**
     * Synchronized with close() so a glyph cannot be baked against a texture that is being
     * released.
     */
    private synchronized BakedGlyph bake(final GlyphInfo info, final Cell cell) {
        if (this.closed) throw new IllegalStateException("Native bitmap font is closed");
        com.mojang.blaze3d.systems.RenderSystem.assertOnRenderThread();
        if (this.texture == null) {
            final var manager = net.minecraft.client.Minecraft.getInstance().getTextureManager();
            final var dynamicTexture = new DynamicTexture(this.textureId::toString, this.image);
            // Tracks whether the manager already took the texture, which decides how the failure
            // path frees it.
            boolean registered = false;
            try {
                manager.register(this.textureId, dynamicTexture);
                registered = true;
                this.renderTypes = GlyphRenderTypes.createForColorTexture(this.textureId);
            } catch (final RuntimeException e) {
                // Once registered the manager owns the texture; either way the provider is retired.
                if (registered) manager.release(this.textureId);
                else dynamicTexture.close();
                this.closed = true;
                throw e;
            }
            // Assigned only after registration succeeds, so a failed attempt never leaves a
            // half-made texture in the fields.
            this.textureManager = manager;
            this.texture = dynamicTexture;
        }
        // Every glyph of this provider points into the same texture view; the wrapper keeps the
        // cell and sampling mode for later drawing.
        return new BedrockBitmapGlyph(new BakedSheetGlyph(info, this.renderTypes, this.texture.getTextureView(), cell.u0(), cell.u1(), cell.v0(), cell.v1(), cell.left(), cell.right(), cell.top(), cell.bottom()), cell, this.sampling);
    }

    @Override
    public synchronized void close() {
        // Calling close() more than once does nothing after the first call.
        if (this.closed) return;
        this.closed = true;
        // No texture was ever made, so the image still belongs to this provider and is closed
        // directly.
        if (this.texture == null) { this.image.close(); return; }
        // Release must happen on the render thread; from any other thread it is queued on the
        // client's executor.
        if (com.mojang.blaze3d.systems.RenderSystem.isOnRenderThread()) this.textureManager.release(this.textureId);
        else net.minecraft.client.Minecraft.getInstance().execute(() -> this.textureManager.release(this.textureId));
    }

    record Metrics(float advance, float bearing) {
    }

    /**
     * A pixel rectangle in the atlas plus the scale from pixels to glyph units, the glyph's left
     * and top offsets and a small inset trimmed from the far texture edges.
     */
    record Cell(int x, int y, int width, int height, int atlasWidth, int atlasHeight, float scale, float left, float top, float inset) {
        static Cell bitmap(final int column, final int row, final int width, final int height, final int atlasWidth, final int atlasHeight, final float top) {
            // Scale 8 / width makes every bitmap cell 8 units wide, and the inset grows with cell
            // width, e.g. 0.002 for 16-pixel cells.
            return new Cell(column * width, row * height, width, height, atlasWidth, atlasHeight, 8.0F / width, 0.0F, top, 0.001F * width / 8.0F);
        }

        float u0() {
            return (float) this.x / this.atlasWidth;
        }

        float u1() {
            // E.g. x 16, width 16, atlas 256 and inset 0.01 give u0 0.0625 and u1 0.0625 + 15.99 /
            // 256.
            return this.u0() + (this.width - this.inset) / this.atlasWidth;
        }

        float v0() {
            return (float) this.y / this.atlasHeight;
        }

        float v1() {
            return this.v0() + (this.height - this.inset) / this.atlasHeight;
        }

        float right() {
            // Right and bottom edges follow from the offset plus the scaled cell size.
            return this.left + this.width * this.scale;
        }

        float bottom() {
            return this.top + this.height * this.scale;
        }
    }

    private record Glyph(GlyphInfo info, Cell cell, BedrockBitmapFont font) implements UnbakedGlyph {
        @Override
        public BakedGlyph bake(final UnbakedGlyph.Stitcher stitcher) {
            // The stitcher is not used; baking goes to the owning provider so all its glyphs share
            // one texture.
            return this.font.bake(this.info, this.cell);
        }
    }

    /** Metadata section naming the atlas texture, its cell height and its vertical offset. */
    private record NativeLayout(Identifier texture, int height, int yOffset) {
        /**
         * Height must lie in 1..128 and y_offset in -128..128.
         */
        private static final Codec<NativeLayout> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Identifier.CODEC.fieldOf("texture").forGetter(layout -> layout.texture),
            Codec.intRange(1, 128).fieldOf("height").forGetter(layout -> layout.height),
            Codec.intRange(-128, 128).fieldOf("y_offset").forGetter(layout -> layout.yOffset)
        ).apply(instance, NativeLayout::new));
        /**
         * The section key read from the page's .mcmeta descriptor by loadBitmap.
         */
        private static final MetadataSectionType<NativeLayout> TYPE = new MetadataSectionType<>("viabedrock:font_atlas", CODEC);
    }
}
