/*
 * Runs after each entity-data entry the translator rewrites and recomputes the actor's name-tag
 * anchor when that entry is one of the three inputs the anchor is built from. Any other entry
 * leaves the anchor as it was.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.render.BedrockNameTagAnchors;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.entitydata.EntityData;

import java.util.List;

import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorDataIds;
import net.draberia.viabedrock.protocol.rewriter.EntityMetadataRewriter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Refreshes an actor's name-tag anchor whenever the translator rewrites the Bedrock data it is
 * made of: the flags, the always-show value or the render distance.
 */
@Mixin(value = EntityMetadataRewriter.class, remap = false)
public abstract class MixinBedrockNameTagAnchorFeed {
    /**
     * Injected at RETURN, so the update runs after the rewrite has finished. The rewrite's boolean
     * result is ignored, so the anchor is refreshed whether or not the entry produced Java data.
     */
    @Inject(method = "rewrite", at = @At("RETURN"))
    private static void viaFabricPlusBedrock$updateAnchor(final UserConnection user, final Entity entity, final ActorDataIds id, final EntityData data,
                                                          final List<EntityData> javaEntityData, final CallbackInfoReturnable<Boolean> cir) {
        // Only these three ids trigger an update; an entry with any other id returns without doing
        // any work.
        if (id == ActorDataIds.RESERVED_0 || id == ActorDataIds.NAMETAG_ALWAYS_SHOW || id == ActorDataIds.NAMEPLATE_RENDER_DISTANCE_MAX) {
            BedrockNameTagAnchors.update(user, entity);
        }
    }
}
