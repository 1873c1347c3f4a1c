/*
 * Finds Bedrock terrain textures for custom blocks and caches the results. `get` maps a texture
 * name to a path through the terrain texture table, then searches the pack stack from top to
 * bottom. `resolve` adds a fallback to a missing-tile image, looked up once in the packs and then
 * in the built-in files. Alpha analysis is cached per image identity and answers whether a texture
 * is fully opaque or shows any pixel under a render method.
 */
package net.draberia.viabedrock.protocol.rewriter.resourcepack;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.ui.JsonUiProgram;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

public final class CustomBlockTextures {

    private static final String MISSING_TILE = "textures/blocks/missing_tile";

    private final ResourcePackStorage storage;
    private final Map<String, Content.LazyImage> images = new HashMap<>();
    private final Map<Content.LazyImage, Transparency> transparency = new IdentityHashMap<>();
    private Content.LazyImage missingTile;
    private boolean missingTileResolved;

    public CustomBlockTextures(final ResourcePackStorage storage) {
        this.storage = storage;
    }

    public Content.LazyImage get(final String texture) {
        final String path = storage.getTextures().terrainTextures().get(texture);
        if (path == null) return null;
        // The `containsKey` check also caches paths with no image as null, so they are not
        // searched again.
        if (!images.containsKey(path)) images.put(path, find(path));
        return images.get(path);
    }

    public Content.LazyImage resolve(final String texture) {
        final Content.LazyImage image = get(texture);
        // A null image is returned as-is when the name has a vanilla equivalent; only names with
        // neither an image nor a vanilla mapping get the missing tile.
        if (image != null || CustomBlockResourceRewriter.vanillaTexture(texture) != null) return image;
        // The flag also remembers a null result, so a missing tile found nowhere is looked up only
        // once.
        if (!missingTileResolved) {
            missingTile = find(MISSING_TILE);
            if (missingTile == null) {
                final byte[] bundled = JsonUiProgram.builtinFile(MISSING_TILE + ".png");
                missingTile = bundled == null ? null : new Content.LazyImage(bundled, "png");
            }
            missingTileResolved = true;
        }
        return missingTile;
    }

    public boolean hasOpaquePixels(final Content.LazyImage texture) {
        return texture != null && transparency.computeIfAbsent(texture, CustomBlockTextures::analyze).opaque();
    }

    public boolean hasVisiblePixels(final Content.LazyImage texture, final String method) {
        // Null textures and the opaque method count as visible without any analysis.
        return texture == null
                || method.equals("opaque")
                || transparency.computeIfAbsent(texture, CustomBlockTextures::analyze).visible(method);
    }

    private Content.LazyImage find(final String path) {
        for (final ResourcePack pack : storage.getPackStackTopToBottom()) {
            final Content.LazyImage image = pack.content().getShortnameImage(path);
            if (image != null) return image;
        }
        return null;
    }

    /**
     * Images that fail to load or are null give `maximumAlpha` -1, which `visible` accepts and
     * `opaque` rejects. Images without an alpha channel are reported opaque at 255 without a scan.
     * The scan stops once it has seen both a non-opaque pixel and a fully opaque one, since
     * neither result can change after that.
     */
    static Transparency analyze(final Content.LazyImage texture) {
        final BufferedImage image;
        try {
            image = texture.getImage();
        } catch (RuntimeException e) {
            return new Transparency(false, -1);
        }
        if (image == null) return new Transparency(false, -1);
        if (!image.getColorModel().hasAlpha()) return new Transparency(true, 0xFF);

        boolean opaque = true;
        int maximumAlpha = 0;
        final int[] row = new int[image.getWidth()];
        for (int y = 0; y < image.getHeight(); y++) {
            image.getRGB(0, y, row.length, 1, row, 0, row.length);
            for (int pixel : row) {
                final int alpha = pixel >>> 24;
                opaque &= alpha == 0xFF;
                maximumAlpha = Math.max(maximumAlpha, alpha);
            }
            if (!opaque && maximumAlpha == 0xFF) break;
        }
        return new Transparency(opaque, maximumAlpha);
    }

    record Transparency(boolean opaque, int maximumAlpha) {

        boolean visible(final String method) {
            // A texture is visible if any pixel reaches the method's cutoff: 128 for alpha_test
            // methods, matching the export threshold, and 1 for the others.
            return this.maximumAlpha == -1 || this.maximumAlpha >= (method.startsWith("alpha_test") ? 128 : 1);
        }
    }

}
