/*
 * Mixin-generated accessors for two private fields of an item stack layer render state: its item
 * transform and its quads, which the shown code keeps private.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.client.resources.model.geometry.ItemQuads;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ItemStackRenderState.LayerRenderState.class)
public interface ItemLayerRenderStateAccess {
    @Accessor("itemTransform")
    ItemTransform stackanvil$itemTransform();

    @Accessor("quads")
    ItemQuads stackanvil$quads();
}
