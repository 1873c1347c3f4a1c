/*
 * Replaces vanilla map decoration sprites with icons from BedrockMapIcons where one is assigned.
 * Once vanilla extractRenderState has filled the decoration list, the tail hook stores an icon on
 * each decoration through IBedrockMapDecorationIcon. During render, the second
 * submitCustomGeometry call is wrapped. Decorations with no stored icon get the original geometry.
 * Decorations with an icon get a textured quad built from the icon's texture, UVs and colour
 * instead.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockMapIcons;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockMapDecorationIcon;

import net.minecraft.client.renderer.MapRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.MapRenderState;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MapRenderer.class)
public abstract class MixinMapRenderer {

    /**
     * Runs after vanilla has built state.decorations, so index i here matches the index
     * drawNativeDecorationIcon later gets from indexOf. Each icon is chosen from the map id, the
     * position and the total count; with three decorations the calls are icon(id, 0, 3), icon(id,
     * 1, 3) and icon(id, 2, 3).
     */
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void useNativeDecorationIcons(final MapId id, final MapItemSavedData data, final MapRenderState state, final CallbackInfo ci) {
        final int decorationCount = state.decorations.size();
        for (int i = 0; i < decorationCount; i++) {
            ((IBedrockMapDecorationIcon) state.decorations.get(i))
                .viaFabricPlusBedrock$setIcon(BedrockMapIcons.icon(id.id(), i, decorationCount));
        }
    }

    /**
     * ordinal = 1 picks the second submitCustomGeometry call in render, and the decoration local
     * is captured at that point.
     */
    @WrapOperation(
        method = "render",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/SubmitNodeCollector;submitCustomGeometry(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/rendertype/RenderType;Lnet/minecraft/client/renderer/SubmitNodeCollector$CustomGeometryRenderer;)V",
            ordinal = 1
        )
    )
    private void drawNativeDecorationIcon(final SubmitNodeCollector submitNodeCollector, final PoseStack poseStack, final RenderType renderType, final SubmitNodeCollector.CustomGeometryRenderer customGeometryRenderer, final Operation<Void> original, @Local(argsOnly = true) final MapRenderState state, @Local(argsOnly = true) final int packedLight, @Local final MapRenderState.MapDecorationRenderState decoration) {
        final BedrockMapIcons.Icon icon = ((IBedrockMapDecorationIcon) decoration).viaFabricPlusBedrock$icon();
        // A null icon means BedrockMapIcons gave no replacement, so the vanilla render type and
        // geometry pass through unchanged.
        if (icon == null) {
            original.call(submitNodeCollector, poseStack, renderType, customGeometryRenderer);
            return;
        }

        // Later decorations are pushed slightly forward so they draw on top of earlier ones
        final float depth = state.decorations.indexOf(decoration) * -0.001F;
        // Depth example: the fourth decoration (index 3) is drawn at z = -0.003. The wrapped call
        // keeps the collector and pose stack but swaps in a text render type bound to the icon
        // texture, plus its own geometry.
        original.call(submitNodeCollector, poseStack, RenderTypes.text(icon.texture()), (SubmitNodeCollector.CustomGeometryRenderer) (pose, consumer) -> {
            // The four vertices span -1..1 on x and y, in the order top-left, top-right,
            // bottom-right, bottom-left. u0/u1 are the left and right edges and v0/v1 the top and
            // bottom. Each vertex is tinted with icon.argb() and lit with the map's packedLight.
            consumer.addVertex(pose, -1.0F, 1.0F, depth).setColor(icon.argb()).setUv(icon.u0(), icon.v0()).setLight(packedLight);
            consumer.addVertex(pose, 1.0F, 1.0F, depth).setColor(icon.argb()).setUv(icon.u1(), icon.v0()).setLight(packedLight);
            consumer.addVertex(pose, 1.0F, -1.0F, depth).setColor(icon.argb()).setUv(icon.u1(), icon.v1()).setLight(packedLight);
            consumer.addVertex(pose, -1.0F, -1.0F, depth).setColor(icon.argb()).setUv(icon.u0(), icon.v1()).setLight(packedLight);
        });
    }
}
