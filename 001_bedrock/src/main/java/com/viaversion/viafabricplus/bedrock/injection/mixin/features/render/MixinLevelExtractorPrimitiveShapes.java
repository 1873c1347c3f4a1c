/*
 * Appends the shapes kept by BedrockPrimitiveShapes after the per-frame main-thread gizmos are
 * collected.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.render.shapes.BedrockPrimitiveShapes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.gizmos.Gizmos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/// Adds the shapes held by [BedrockPrimitiveShapes] after the per-frame main
/// thread gizmos have been collected.
@Mixin(LevelExtractor.class)
public abstract class MixinLevelExtractorPrimitiveShapes {

    /**
     * require = 1 fails loading if the method is missing, rather than silently drawing no shapes.
     */
    @Inject(method = "collectPerFrameMainThreadGizmos", at = @At("RETURN"), require = 1)
    private void addBedrockScriptShapes(CallbackInfoReturnable<Gizmos.TemporaryCollection> cir) {
        // Passes the partial tick with false as the argument, so the shapes interpolate with the
        // frame being extracted.
        BedrockPrimitiveShapes.collect(Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false));
    }
}
