// Stand-in for the game's client class ModelLayers (plain).
package net.minecraft.client.model.geom;

import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraft.resources.Identifier;

public final class ModelLayers {
    public static final ModelLayerLocation BOOK = register("book");
    public static final ModelLayerLocation PLAYER = register("player");
    public static final ModelLayerLocation PLAYER_SLIM = register("player_slim");
    public static final ArmorModelSet<ModelLayerLocation> PLAYER_ARMOR = new ArmorModelSet<>(register("player", "helmet"), register("player", "chestplate"), register("player", "leggings"), register("player", "boots"));

    private ModelLayers() {
    }

    private static ModelLayerLocation register(final String path) {
        return register(path, "main");
    }

    /**
     * Records nothing and checks no duplicates, unlike the game, which keeps every layer and
     * throws on a repeat.
     */
    private static ModelLayerLocation register(final String path, final String layer) {
        return new ModelLayerLocation(Identifier.withDefaultNamespace(path), layer);
    }
}
