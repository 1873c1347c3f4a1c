package net.draberia.viabedrock.api.resourcepack.ui;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Picks a layer's UI texture files (images and their .json metadata under textures/) and layers
 * them over the lower layers' textures.
 */
final class UiTextures {

    /**
     * At most this many texture files are taken from one layer, each up to MAX_FILE_BYTES.
     */
    static final int MAX_FILES = 16_384;
    static final int MAX_FILE_BYTES = 16 << 20;

    private UiTextures() {
    }

    static Map<String, byte[]> layer(final Collection<String> paths, final Function<String, byte[]> reader) {
        final Map<String, byte[]> result = new LinkedHashMap<>();
        for (final String path : paths) {
            if (!texture(path) || result.size() >= MAX_FILES) continue;
            final byte[] bytes = reader.apply(path);
            if (bytes != null && bytes.length <= MAX_FILE_BYTES) result.put(path, bytes);
        }
        return result;
    }

    /**
     * Loads a layer's textures without a separate preparation step.
     */
    static void load(final Map<String, byte[]> files, final Map<String, byte[]> textureFiles) {
        final Map<String, byte[]> textures = layer(files.keySet(), files::get);
        merge(textures, UiPreparedLayer.textures(textures), textureFiles);
    }

    /**
     * An image of the layer replaces the lower layers' images of the same basename in any format,
     * so a.png over a lower a.jpg is not hidden by the .jpg preference of texture ids.
     */
    static void merge(final Map<String, byte[]> layerTextures, final Map<String, byte[]> prepared,
                      final Map<String, byte[]> textureFiles) {
        for (final String path : layerTextures.keySet()) {
            if (!texture(path) || !image(path)) continue;
            final String basename = path.substring(0, path.lastIndexOf('.'));
            for (final String extension : new String[]{".png", ".jpg", ".tga"}) textureFiles.remove(basename + extension);
        }
        textureFiles.putAll(prepared);
    }

    static boolean texture(final String path) {
        return path.startsWith("textures/") && JsonUiProgram.safePath(path) && (image(path) || path.endsWith(".json"));
    }

    static boolean image(final String path) {
        return path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith(".tga");
    }
}
