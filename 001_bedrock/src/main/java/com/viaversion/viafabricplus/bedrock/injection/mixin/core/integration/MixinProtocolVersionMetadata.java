/*
 * Gives BEDROCK_LATEST the bedrock block sprite as its icon wherever ProtocolVersionMetadata.icon
 * is asked. Every other version falls through to the normal icon lookup.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.core.integration;

import com.viaversion.viafabricplus.screen.impl.protocol.ProtocolVersionMetadata;
import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

import net.minecraft.client.resources.model.sprite.SpriteId;
import net.draberia.viabedrock.api.BedrockProtocolVersion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ProtocolVersionMetadata.class, remap = false)
public abstract class MixinProtocolVersionMetadata {

    /**
     * In this cancellable HEAD injection, setting a return value skips the original body, while
     * leaving it unset lets the original method run.
     */
    @Inject(method = "icon(Lcom/viaversion/viaversion/api/protocol/version/ProtocolVersion;)Lnet/minecraft/client/resources/model/sprite/SpriteId;", at = @At("HEAD"), cancellable = true)
    private static void bedrockIcon(
            final ProtocolVersion version,
            final CallbackInfoReturnable<SpriteId> cir
    ) {
        if (BedrockProtocolVersion.BEDROCK_LATEST.equals(version)) {
            cir.setReturnValue(ProtocolVersionMetadata.sprite("block/bedrock"));
        }
    }

}
