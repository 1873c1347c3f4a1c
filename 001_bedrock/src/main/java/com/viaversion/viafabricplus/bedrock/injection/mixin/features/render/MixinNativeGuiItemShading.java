/*
 * Changes the lighting set up for each item drawn into the GUI item atlas while native inventory
 * shading is active. Flat items get NativeInventoryItemShading.setupUnlit instead of vanilla flat
 * lighting. 3D items get lighting from the first layer's transform rotation and from whether
 * NativeInventoryBlockIcon judges that layer's quads block-shaded. In every other case, vanilla
 * lighting is applied.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.platform.Lighting;
import com.viaversion.viafabricplus.bedrock.screen.container.NativeInventoryBlockIcon;
import com.viaversion.viafabricplus.bedrock.screen.container.NativeInventoryItemShading;

import net.minecraft.client.gui.render.GuiItemAtlas;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.resources.model.cuboid.ItemTransform;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(GuiItemAtlas.class)
public abstract class MixinNativeGuiItemShading {

    @WrapOperation(
        method = "drawToSlot",
        at = @At(
            value = "INVOKE",
            target = "Lcom/mojang/blaze3d/platform/Lighting;setupFor(Lcom/mojang/blaze3d/platform/Lighting$Entry;)V"
        )
    )
    private void shadeLikeNative(
        final Lighting lighting,
        final Lighting.Entry entry,
        final Operation<Void> original,
        @Local(argsOnly = true) final ItemStackRenderState item
    ) {
        final ItemStackRenderState.LayerRenderState[] layers = ((ItemStackRenderStateAccess) item).stackanvil$layers();
        // Only layer 0 is consulted. An item with no layers yields a null transform, which sends
        // the 3D case to vanilla.
        final ItemLayerRenderStateAccess layer = layers.length == 0 ? null : (ItemLayerRenderStateAccess) layers[0];
        final ItemTransform itemTransform = layer == null ? null : layer.stackanvil$itemTransform();
        if (entry == Lighting.Entry.ITEMS_FLAT && NativeInventoryItemShading.active()) {
            NativeInventoryItemShading.setupUnlit();
            return;
        }
        // setup is last in the chain, so it only runs once the entry is ITEMS_3D, a transform
        // exists and shading is active. A false return from it falls back to the original call.
        if (entry != Lighting.Entry.ITEMS_3D
            || itemTransform == null
            || !NativeInventoryItemShading.active()
            || !NativeInventoryItemShading.setup(
            itemTransform.rotation(),
            NativeInventoryBlockIcon.blockShaded(layer.stackanvil$quads())
        )) {
            original.call(lighting, entry);
        }
    }
}
