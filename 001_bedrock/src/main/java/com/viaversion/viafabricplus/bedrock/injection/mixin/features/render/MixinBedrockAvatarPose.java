package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.render.BedrockAvatarFrames;
import com.viaversion.viafabricplus.bedrock.render.BedrockPlayerAnimationState;
import com.viaversion.viafabricplus.bedrock.render.BedrockPlayerAttachables;
import com.viaversion.viafabricplus.bedrock.render.BedrockPlayerSkins;

import java.util.Map;

import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives each extracted avatar its Bedrock pitch and queues its Bedrock pose, which
 * BedrockAvatarFrames samples with the other avatars of the frame and stores on the state. Its
 * native attachables are extracted onto the state at the same time.
 */
@Mixin(AvatarRenderer.class)
public abstract class MixinBedrockAvatarPose {
    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/Avatar;Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;F)V", at = @At("TAIL"))
    private void viaFabricPlusBedrock$pose(final Avatar entity, final AvatarRenderState state, final float partialTick, final CallbackInfo ci) {
        BedrockPlayerSkins.extractPitch(entity, state, partialTick);
        final Map<String, Object> queries = BedrockPlayerSkins.actorQueries(entity, state, partialTick);
        BedrockAvatarFrames.pose(entity.getUUID(), () -> BedrockPlayerSkins.preparePose(entity, state, partialTick, queries),
                pose -> ((BedrockPlayerAnimationState) state).bedrockAnimation(pose, BedrockPlayerSkins.bodyVisibility(entity.getUUID())));
        // Slots drawn as native attachables stop rendering their vanilla equipment.
        ((BedrockPlayerAttachables.State) state).bedrockAttachables(BedrockPlayerAttachables.extract(entity, state, partialTick, queries));
    }
}
