package com.viaversion.viafabricplus.bedrock.render;

import java.util.function.Supplier;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.texture.PalettedTextureManager;
import net.minecraft.client.resources.model.AtlasManager;

/**
 * The context native player renderers are built with, and their construction.
 */
final class BedrockPlayerLayerModels {
    private BedrockPlayerLayerModels() {
    }

    /**
     * The game's entity context already bakes the vanilla layer models and carries the equipment
     * renderer over the given atlases, so native renderers share it.
     */
    static EntityRendererProvider.Context context(final EntityRendererProvider.Context context, final AtlasManager atlases,
                                                  final PalettedTextureManager palettes) {
        return context;
    }

    /**
     * Builds a renderer; its vanilla layers bake from the context's model set.
     */
    static AvatarRenderer<?> construct(final EntityRendererProvider.Context context, final Supplier<? extends AvatarRenderer<?>> renderer) {
        return renderer.get();
    }
}
