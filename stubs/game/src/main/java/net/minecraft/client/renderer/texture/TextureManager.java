// Stand-in for the game's client class TextureManager (plain).
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> byPath = new HashMap<>();

    /**
     * Throws for an unknown id; the game instead creates, loads and registers a texture from
     * resources.
     */
    public AbstractTexture getTexture(final Identifier id) {
        final AbstractTexture texture = this.byPath.get(id);
        if (texture == null) throw new IllegalArgumentException("No texture " + id);
        return texture;
    }

    public void register(final Identifier id, final AbstractTexture texture) {
        final AbstractTexture previous = this.byPath.put(id, texture);
        if (previous != null && previous != texture) previous.close();
    }

    public void registerAndLoad(final Identifier id, final AbstractTexture texture) {
        this.register(id, texture);
    }

    public void release(final Identifier id) {
        final AbstractTexture texture = this.byPath.remove(id);
        if (texture != null) texture.close();
    }
}
