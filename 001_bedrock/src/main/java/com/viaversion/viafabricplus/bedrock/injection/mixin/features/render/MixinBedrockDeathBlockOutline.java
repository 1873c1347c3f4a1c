/*
 * Runs after LevelExtractor fills in the block outline, and clears it when a Bedrock connection
 * has a local player that is dead or dying.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/*
 * Hide the block outline while the local player is dead on a Bedrock connection.
 */
@Mixin(LevelExtractor.class)
public abstract class MixinBedrockDeathBlockOutline {

    /**
     * TAIL placement means Java has already set the outline, so nulling it here overrides that
     * result for this extraction.
     */
    @Inject(method = "extractBlockOutline", at = @At("TAIL"))
    private void hideDeadPlayerOutline(
            final Camera camera,
            final LevelRenderState state,
            final CallbackInfo ci
    ) {
        final LocalPlayer player = Minecraft.getInstance().player;
        // Java connections, a missing player and a living player all leave the state as extracted.
        if (BedrockInputPermissions.isBedrockConnection() && player != null && player.isDeadOrDying()) {
            state.blockOutlineRenderState = null;
        }
    }

}
