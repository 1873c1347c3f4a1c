package net.draberia.viabedrock.api.resourcepack.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the bytes behind a server UI texture id: the built-in textures, with the given layers on
 * top in order.
 */
public final class UiTextureSources {

    private final Map<String, byte[]> textures = new HashMap<>();

    private UiTextureSources(final List<Map<String, byte[]>> layers) {
        final List<Map<String, byte[]>> all = new ArrayList<>();
        all.add(JsonUiProgram.builtinFiles());
        all.addAll(layers);
        final Map<String, byte[]> files = new HashMap<>();
        for (final Map<String, byte[]> layer : all) UiTextures.load(layer, files);
        files.forEach((path, bytes) -> {
            if (!UiTextures.image(path)) return;
            final String id = JsonUiProgram.textureId(path);
            // A .jpg shares its id with nothing else; of a .png and a .tga the .png is kept.
            if (!path.endsWith(".tga") || !this.textures.containsKey(id.substring(id.indexOf(':') + 1))) {
                this.textures.put(id.substring(id.indexOf(':') + 1), bytes);
            }
        });
    }

    public static UiTextureSources of(final List<Map<String, byte[]>> layers) {
        return new UiTextureSources(layers);
    }

    /**
     * The bytes for an id path such as "textures/server_ui/<sha256>.png", or null.
     */
    public byte[] resolve(final String idPath) {
        final byte[] bytes = this.textures.get(idPath);
        return bytes == null ? null : bytes.clone();
    }
}
