/*
 * Rewrites the quads that the cuboid item model stores on a layer when the item is drawn in a GUI
 * slot while native inventory shading is active. The wrap replaces the setQuads call in update.
 * Outside the GUI context, without an item transform, or with shading off, the original quads pass
 * through. Otherwise NativeInventoryBlockIcon turns the item, the transform's rotation and the
 * original quads into the quads that are stored. Items it marks unshaded also have block lighting
 * turned off.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.viaversion.viafabricplus.bedrock.screen.container.NativeInventoryBlockIcon;
import com.viaversion.viafabricplus.bedrock.screen.container.NativeInventoryItemShading;

import net.minecraft.client.renderer.item.CuboidItemModelWrapper;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.client.resources.model.geometry.ItemQuads;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(CuboidItemModelWrapper.class)
public abstract class MixinNativeGuiBlockIcon {

    @WrapOperation(
        method = "update",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/item/ItemStackRenderState$LayerRenderState;setQuads(Lnet/minecraft/client/resources/model/geometry/ItemQuads;)V"
        )
    )
    private void turnNativeTop(
        final ItemStackRenderState.LayerRenderState layerRenderState,
        final ItemQuads quads,
        final Operation<Void> original,
        @Local(argsOnly = true) final ItemStack itemStack,
        @Local(argsOnly = true) final ItemDisplayContext displayContext
    ) {
        final ItemTransform itemTransform = ((ItemLayerRenderStateAccess) layerRenderState).stackanvil$itemTransform();
        // itemTransform is read from the layer state as it stands when setQuads is called. Any
        // failed check hands the untouched quads to vanilla before the item is looked at.
        if (displayContext != ItemDisplayContext.GUI || itemTransform == null || !NativeInventoryItemShading.active()) {
            original.call(layerRenderState, quads);
            return;
        }

        // Block lighting is switched off before the quads are stored; this hook never switches it
        // back on.
        if (NativeInventoryBlockIcon.unshaded(itemStack.getItem())) {
            layerRenderState.setUsesBlockLight(false);
        }
        original.call(layerRenderState, NativeInventoryBlockIcon.quads(itemStack.getItem(), itemTransform.rotation(), quads));
    }
}
