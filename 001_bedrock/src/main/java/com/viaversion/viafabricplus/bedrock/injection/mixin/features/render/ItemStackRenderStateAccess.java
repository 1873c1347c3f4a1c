/*
 * Reads the private layers array of an item stack render state through a Mixin-generated accessor.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import net.minecraft.client.renderer.item.ItemStackRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ItemStackRenderState.class)
public interface ItemStackRenderStateAccess {
    @Accessor("layers")
    ItemStackRenderState.LayerRenderState[] stackanvil$layers();
}
