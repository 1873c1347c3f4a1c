// Stand-in for the game's client class EntityRenderDispatcher (plain).
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;
import org.jspecify.annotations.Nullable;

public class EntityRenderDispatcher {
    public @Nullable Entity crosshairPickEntity;
}
