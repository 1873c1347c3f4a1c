// Stand-in for the game's client class CuboidItemModelWrapper (plain).
package net.minecraft.client.renderer.item;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.client.resources.model.geometry.ItemQuads;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import org.jspecify.annotations.Nullable;

public class CuboidItemModelWrapper {
    private final ItemQuads quads;
    private final ItemTransform transform;

    public CuboidItemModelWrapper(final ItemQuads quads, final ItemTransform transform) {
        this.quads = quads;
        this.transform = transform;
    }

    public void update(final ItemStackRenderState output, final ItemStack itemStack, final ItemModelResolver resolver, final ItemDisplayContext displayContext, final @Nullable ClientLevel level, final @Nullable Entity owner, final int seed) {
        final ItemStackRenderState.LayerRenderState layer = output.newLayer();
        layer.setItemTransform(this.transform);
        // Unlike the game, sets no render type, lighting or tints, so this layer's submit draws
        // nothing.
        layer.setQuads(this.quads);
    }
}
