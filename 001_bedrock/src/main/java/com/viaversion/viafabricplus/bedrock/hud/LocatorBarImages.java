/*
 * Looks up locator bar textures by resource id, preferring whatever the current resource manager
 * provides and otherwise loading bundled bytes into a registered dynamic texture. image() is the
 * entry point used by hasBackground, hasMarkerTextures and background. It keeps per-id records of
 * loaded sizes and of failures, each tagged with the source object that produced them, so a
 * resource pack change causes a reload. background then nine-slices the background image through
 * Image.region. clear() drops every cache and releases the registered bundled textures; until
 * then, entries stay until evicted or replaced.
 */
package com.viaversion.viafabricplus.bedrock.hud;

import com.mojang.blaze3d.platform.NativeImage;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.draberia.viabedrock.api.resourcepack.ui.JsonUiProgram;
import net.draberia.viabedrock.api.resourcepack.ui.UiTextureSources;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves locator icons preferentially from mounted Bedrock resource packs
 * ({@code textures/ui/locator_bg}, {@code locator_arrow_up}, {@code locator_arrow_down},
 * and {@code locator_bar_dot_N}). Bundled textures are only a fallback.
 */
final class LocatorBarImages {
    static final String BACKGROUND = "textures/ui/locator_bg";
    static final String ARROW_UP = "textures/ui/locator_arrow_up";
    static final String ARROW_DOWN = "textures/ui/locator_arrow_down";
    /**
     * Every one of these six must resolve for hasMarkerTextures to report true.
     */
    private static final List<String> MARKER_TEXTURES = List.of(
        "textures/ui/locator_bar_dot_0",
        "textures/ui/locator_bar_dot_1",
        "textures/ui/locator_bar_dot_2",
        "textures/ui/locator_bar_dot_3",
        ARROW_UP,
        ARROW_DOWN
    );
    /**
     * Sentinel source shared by bundled images and their failure records, compared by identity so
     * it can never equal a real pack source.
     */
    private static final Object BUILTIN = new Object();
    /**
     * Access-ordered, so the first key is the least recently read entry; image() evicts it once
     * more than 256 ids are held.
     */
    private final Map<Identifier, Image> images = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Maps an id to the source whose load last failed, or to BUILTIN; insertion-ordered and
     * trimmed to 256 entries automatically.
     */
    private final Map<Identifier, Object> failures = new LinkedHashMap<>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Identifier, Object> eldest) {
            return this.size() > 256;
        }
    };
    /**
     * Bundled images keyed by the requested id; never evicted, only emptied by clear().
     */
    private final Map<Identifier, Image> builtinImages = new HashMap<>();

    /**
     * Returns size metadata for the texture, or null. An unparsable id returns null without
     * recording a failure, so it is tried again on every call.
     */
    @Nullable Image image(String texture) {
        final Identifier id;
        try {
            id = Identifier.parse(JsonUiProgram.textureId(texture));
        } catch (final IllegalArgumentException ignored) {
            return null;
        }
        final Resource resource = Minecraft.getInstance().getResourceManager()
            .getResource(id)
            .orElse(null);
        // A missing resource falls through to the bundled copy.
        if (resource == null) return this.builtinImage(id);
        final Image cached = this.images.get(id);
        // A cached entry counts only while it comes from the same source object, so an image from
        // another pack is read again.
        if (cached != null && cached.source() == resource.source()) return cached;
        // A failure is remembered only for the exact source that failed; a different pack gets a
        // fresh attempt.
        if (this.failures.get(id) == resource.source()) return null;
        // The pixels are read only to learn width and height and are closed on exit; drawing later
        // uses the id directly.
        try (final InputStream input = resource.open(); final NativeImage pixels = NativeImage.read(input)) {
            // Oversized images are thrown as IOException so they end up in the failure record like
            // unreadable ones.
            if (pixels.getWidth() > 4096 || pixels.getHeight() > 4096) {
                throw new IOException("Locator texture exceeds size limits");
            }
            final Image image = new Image(id, pixels.getWidth(), pixels.getHeight(), resource.source());
            this.images.put(id, image);
            // Once the cap is passed, the least recently accessed id is removed, e.g. the 257th
            // entry pushes out the oldest untouched one.
            if (this.images.size() > 256) this.images.remove(this.images.keySet().iterator().next());
            // Drops a stale failure from an earlier source now that this one loaded.
            this.failures.remove(id);
            return image;
        } catch (final IOException | RuntimeException exception) {
            this.failures.put(id, resource.source());
            ViaFabricPlusBedrock.impl().logger().warn("Could not load native locator texture {}", id, exception);
            return null;
        }
    }

    /**
     * Loads bundled bytes once per id, registers them under the viafabricplus-bedrock namespace
     * with a locator_builtin/ prefix, and caches the result; missing or broken bundles are
     * recorded as a BUILTIN failure and skipped while that record remains.
     */
    private @Nullable Image builtinImage(Identifier id) {
        final Image cached = this.builtinImages.get(id);
        if (cached != null) return cached;
        if (this.failures.get(id) == BUILTIN) return null;
        final byte[] bytes = builtin(id);
        if (bytes == null) {
            this.failures.put(id, BUILTIN);
            return null;
        }
        try {
            // The NativeImage is handed to the DynamicTexture rather than closed here; clear()
            // releases the texture through the texture manager.
            final NativeImage pixels = NativeImage.read(bytes);
            final Identifier texture = Identifier.fromNamespaceAndPath(
                "viafabricplus-bedrock", "locator_builtin/" + id.getPath()
            );
            Minecraft.getInstance().getTextureManager().register(
                texture,
                new DynamicTexture(texture::toString, pixels)
            );
            final Image image = new Image(texture, pixels.getWidth(), pixels.getHeight(), BUILTIN);
            this.builtinImages.put(id, image);
            return image;
        } catch (final IOException | RuntimeException exception) {
            this.failures.put(id, BUILTIN);
            ViaFabricPlusBedrock.impl().logger().warn("Could not load bundled locator texture {}", id, exception);
            return null;
        }
    }

    /**
     * Only ids in the viabedrock namespace are looked up among bundled sources; any other
     * namespace yields null.
     */
    static byte @Nullable [] builtin(Identifier id) {
        return id.getNamespace().equals("viabedrock") ? Builtin.TEXTURES.resolve(id.getPath()) : null;
    }

    boolean hasBackground() {
        return this.image(BACKGROUND) != null;
    }

    boolean hasMarkerTextures() {
        // Stops at the first missing texture; each check goes through image(), so it may load
        // images or record failures.
        for (final String texture : MARKER_TEXTURES) if (this.image(texture) == null) return false;
        return true;
    }

    /**
     * Nine-slice draw: corners keep their border size, edges stretch along one axis and the centre
     * along both. Borders given against baseWidth/baseHeight are rescaled to the texture, e.g. a
     * left border of 4 with base width 32 on a 16-pixel texture samples 2 source pixels; a zero
     * base means borders are already in texture pixels.
     */
    void background(GuiGraphicsExtractor graphics, float x, float y, float width, float height, float alpha, LocatorBarGeometry.Borders borders) {
        final Image image = this.image(BACKGROUND);
        if (image == null) return;
        final float sourceWidth = image.width(), sourceHeight = image.height();
        final float baseWidth = borders.baseWidth() > 0f ? borders.baseWidth() : sourceWidth;
        final float baseHeight = borders.baseHeight() > 0f ? borders.baseHeight() : sourceHeight;
        // Each border is capped at half the target size so opposite borders cannot overlap, e.g. a
        // 6-wide target caps a border of 4 to 3.
        final float left = Math.min(borders.left(), width / 2f);
        final float right = Math.min(borders.right(), width / 2f);
        final float top = Math.min(borders.top(), height / 2f);
        final float bottom = Math.min(borders.bottom(), height / 2f);
        final float leftSource = Math.min(left * sourceWidth / baseWidth, sourceWidth / 2f);
        final float rightSource = Math.min(right * sourceWidth / baseWidth, sourceWidth / 2f);
        final float topSource = Math.min(top * sourceHeight / baseHeight, sourceHeight / 2f);
        final float bottomSource = Math.min(bottom * sourceHeight / baseHeight, sourceHeight / 2f);
        // Four cut points per axis give three spans each; the loop draws the nine cells row by
        // row.
        final float[] targetX = {x, x + left, x + width - right, x + width};
        final float[] targetY = {y, y + top, y + height - bottom, y + height};
        final float[] sourceX = {0f, leftSource, sourceWidth - rightSource, sourceWidth};
        final float[] sourceY = {0f, topSource, sourceHeight - bottomSource, sourceHeight};
        // Colour is white (-1) with scaled alpha, e.g. 0.5 gives 0x80FFFFFF.
        for (int row = 0; row < 3; row++) for (int column = 0; column < 3; column++) image.region(
            graphics, targetX[column], targetY[row],
            targetX[column + 1] - targetX[column], targetY[row + 1] - targetY[row],
            sourceX[column], sourceY[row], sourceX[column + 1] - sourceX[column],
            sourceY[row + 1] - sourceY[row], LocatorBarProjection.alpha(-1, alpha)
        );
    }

    void clear() {
        this.images.clear();
        this.failures.clear();
        for (final Image image : this.builtinImages.values()) Minecraft.getInstance().getTextureManager().release(image.id());
        this.builtinImages.clear();
    }

    /**
     * Holder class, so TEXTURES is created only when builtin() first reads it.
     */
    private static final class Builtin {
        private static final UiTextureSources TEXTURES = UiTextureSources.of(List.of());
    }

    /**
     * Texture id, pixel size and the source object used to validate cached entries.
     */
    record Image(Identifier id, int width, int height, Object source) {
        void draw(GuiGraphicsExtractor graphics, float x, float y, float width, float height, int color) {
            this.region(graphics, x, y, width, height, 0f, 0f, this.width, this.height, color);
        }

        /**
         * Scales the pose so the source rectangle (u, v, sourceWidth, sourceHeight) fills the
         * target rectangle at (x, y); source sizes are truncated to int for the blit, so fractions
         * are dropped.
         */
        void region(
            GuiGraphicsExtractor graphics, float x, float y, float width, float height,
            float u, float v, float sourceWidth, float sourceHeight, int color
        ) {
            // Zero or non-finite target sizes and non-positive source sizes would leave the scale
            // undefined or the draw empty, so nothing is drawn.
            if (!Float.isFinite(width) || !Float.isFinite(height)
                || width == 0f || height == 0f
                || sourceWidth <= 0f || sourceHeight <= 0f) return;
            // Push is paired with pop in finally so a failing blit still leaves the pose stack
            // balanced.
            graphics.pose().pushMatrix();
            try {
                graphics.pose().translate(x, y);
                graphics.pose().scale(width / sourceWidth, height / sourceHeight);
                graphics.blit(
                    RenderPipelines.GUI_TEXTURED, this.id, 0, 0, u, v,
                    (int) sourceWidth, (int) sourceHeight, (int) sourceWidth, (int) sourceHeight,
                    this.width, this.height, color
                );
            } finally {
                graphics.pose().popMatrix();
            }
        }
    }
}
