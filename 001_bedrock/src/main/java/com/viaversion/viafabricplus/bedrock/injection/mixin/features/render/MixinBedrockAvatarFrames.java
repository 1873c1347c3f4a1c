/*
 * Wraps LevelExtractor's visible-entity extraction between BedrockAvatarFrames.begin and end,
 * without changing the extraction itself. The end call receives the local player's UUID and a
 * deferred lambda that builds the first-person model from this extraction's player render state.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.viaversion.viafabricplus.bedrock.render.BedrockAvatarFrames;
import com.viaversion.viafabricplus.bedrock.render.BedrockPlayerSkins;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;

import org.spongepowered.asm.mixin.Mixin;

/*
 * Keep the full Java entity extraction, but wrap it in a Bedrock avatar frame. When the frame ends, the local
 * first-person model is prepared only if the player is visible in first person and not spectating.
 */
@Mixin(LevelExtractor.class)
public abstract class MixinBedrockAvatarFrames {

    @WrapMethod(method = "extractVisibleEntities")
    private void sampleAvatarsTogether(
            final Camera camera,
            final Frustum frustum,
            final DeltaTracker delta,
            final LevelRenderState state,
            final Operation<Void> original
    ) {
        BedrockAvatarFrames.begin();
        // begin comes before extraction and end sits in finally, so a started frame is still ended
        // if extraction throws.
        try {
            original.call(camera, frustum, delta, state);
        } finally {
            final Minecraft client = Minecraft.getInstance();
            // Captured outside the lambda; the lambda reads it only when invoked, after extraction
            // has filled it.
            final PlayerRenderState player = state.playerRenderState;
            // UUID is null without a local player. The lambda's conditions short-circuit, so
            // prepareFirstPerson only runs with a non-null avatar state and a non-spectating local
            // player in first person. In every other case the lambda yields null.
            BedrockAvatarFrames.end(
                    client.player == null ? null : client.player.getUUID(),
                    () -> player.hasPlayer
                            && player.avatarRenderState != null
                            && client.options.getCameraType().isFirstPerson()
                            && client.player != null
                            && !client.player.isSpectator()
                            ? BedrockPlayerSkins.prepareFirstPerson(
                                    player.avatarRenderState,
                                    player.firstPersonHandsAndItems,
                                    state.cameraRenderState.cameraEntityPartialTicks
                            )
                            : null
            );
        }
    }

}
