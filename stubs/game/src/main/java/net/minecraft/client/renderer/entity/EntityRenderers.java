// Stand-in for the game's client class EntityRenderers (plain).
package net.minecraft.client.renderer.entity;

import java.util.Map;
import net.minecraft.world.entity.EntityType;

public final class EntityRenderers {
    private EntityRenderers() {
    }

    public static Map<EntityType<?>, EntityRenderer<?, ?>> createEntityRenderers(final EntityRendererProvider.Context context) {
        return Map.of();
    }
}
