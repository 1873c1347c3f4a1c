// Stand-in for the game's client class EntityRenderDispatcher (plain).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import org.jspecify.annotations.Nullable;

public class EntityRenderDispatcher {
    public @Nullable Entity crosshairPickEntity;

    /**
     * Always null here; the game returns the type's registered renderer.
     */
    public <T extends Entity> @Nullable EntityRenderer<? super T, ?> getRenderer(final T entity) {
        return null;
    }

    public <S extends EntityRenderState> @Nullable EntityRenderer<?, ? super S> getRenderer(final S state) {
        return null;
    }
}
