package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.sugar.Local;
import com.viaversion.viafabricplus.bedrock.screen.container.NativeEquipmentPreview;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The smithing screen's armor-stand preview, whose body type the armor stand's renderer leaves to
 * this pick, is drawn with the preview's Bedrock GUI type for its texture; every other body keeps
 * the game's type.
 */
@Mixin(LivingEntityRenderer.class)
public abstract class MixinNativeEquipmentPreviewBody {

    @Inject(method = "getRenderType", at = @At(value = "INVOKE_ASSIGN", target = "Lnet/minecraft/client/renderer/entity/LivingEntityRenderer;getTextureLocation(Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;)Lnet/minecraft/resources/Identifier;"), cancellable = true)
    private void previewBody(final LivingEntityRenderState state, final boolean visible, final boolean translucent, final boolean glowing,
                             final CallbackInfoReturnable<RenderType> cir, @Local final Identifier texture) {
        final RenderType body = NativeEquipmentPreview.bodyRenderType(state, texture);
        if (body != null) cir.setReturnValue(body);
    }
}
