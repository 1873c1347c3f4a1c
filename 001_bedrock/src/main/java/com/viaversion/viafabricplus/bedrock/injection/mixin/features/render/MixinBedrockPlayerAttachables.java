/*
 * Adds one extra render layer to each avatar renderer as it is built. The layer receives the
 * renderer itself and draws from the attachables carried on each avatar render state.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.render.BedrockPlayerAttachableLayer;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives every avatar renderer the layer that draws the native attachables extracted for a player.
 */
@Mixin(AvatarRenderer.class)
public abstract class MixinBedrockPlayerAttachables extends LivingEntityRenderer<Avatar, AvatarRenderState, PlayerModel> {
    /**
     * Exists only because the extended class has no no-argument constructor; Mixin does not merge
     * a mixin class's constructor into its target.
     */
    private MixinBedrockPlayerAttachables(final EntityRendererProvider.Context context, final PlayerModel model, final float shadow) {
        super(context, model, shadow);
    }

    /**
     * At RETURN the superclass constructor and the game's own layers are done, so the Bedrock
     * layer is added after them.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void viaFabricPlusBedrock$attachables(final EntityRendererProvider.Context context, final boolean slim, final CallbackInfo ci) {
        this.addLayer(new BedrockPlayerAttachableLayer(this));
    }
}
