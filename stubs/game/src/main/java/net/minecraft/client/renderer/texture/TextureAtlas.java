// Stand-in for the game's client class TextureAtlas (plain).
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class TextureAtlas extends AbstractTexture {
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");
    public static final Identifier LOCATION_ITEMS = Identifier.withDefaultNamespace("textures/atlas/items.png");
    private final Identifier location;
    private final Map<Identifier, TextureAtlasSprite> texturesByName = new HashMap<>();

    public TextureAtlas(final Identifier location) {
        this.location = location;
    }

    public Identifier location() {
        return this.location;
    }

    /**
     * Unknown ids get a new whole-atlas sprite; the game gives its missing sprite instead.
     */
    public TextureAtlasSprite getSprite(final Identifier id) {
        return this.texturesByName.computeIfAbsent(id, key -> new TextureAtlasSprite(this.location, key, 0.0F, 1.0F, 0.0F, 1.0F));
    }
}
