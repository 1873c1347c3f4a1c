/*
 * Keeps the anchor store in step with the translator's entity tracker: when an actor is removed
 * from the tracker, its anchor goes with it.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.render.BedrockNameTagAnchors;

import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.protocol.storage.EntityTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drops an actor's name-tag anchor when the translator stops tracking it.
 */
@Mixin(value = EntityTracker.class, remap = false)
public abstract class MixinBedrockNameTagAnchorRemoval {
    @Inject(method = "removeEntity", at = @At("RETURN"))
    private void viaFabricPlusBedrock$removeAnchor(final Entity entity, final CallbackInfo ci) {
        // The anchor is addressed by the tracker's connection together with the entity.
        BedrockNameTagAnchors.remove(((EntityTracker) (Object) this).user(), entity);
    }
}
