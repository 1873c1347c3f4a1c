package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorPicking;
import com.viaversion.viafabricplus.bedrock.render.BedrockNameTagAnchors;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.world.entity.Entity;
import net.draberia.viabedrock.api.BedrockProtocolVersion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/// Replaces the crosshair-picked entity with the actor it stands in for, so the
/// name tag check sees the owning actor when anchors are enabled.
@Mixin({EntityRenderer.class, MobRenderer.class})
public abstract class MixinBedrockPickedNameTag {

    // One handler covers the Entity overload in EntityRenderer and the Mob overload in
    // MobRenderer, replacing only the value read from crosshairPickEntity.
    @ModifyExpressionValue(method = {
            "shouldShowName(Lnet/minecraft/world/entity/Entity;D)Z",
            "shouldShowName(Lnet/minecraft/world/entity/Mob;D)Z"
    }, at = @At(value = "FIELD", target = "Lnet/minecraft/client/renderer/entity/EntityRenderDispatcher;crosshairPickEntity:Lnet/minecraft/world/entity/Entity;"))
    private Entity pickedProxyOwner(final Entity picked) {
        // Checked again on every read, so switching the target version takes effect on the next
        // frame.
        final boolean active = BedrockNameTagAnchors.enabled(ViaFabricPlus.api()
                .targetVersion()
                .equals(BedrockProtocolVersion.BEDROCK_LATEST));
        // When inactive the picked entity passes through unchanged, keeping vanilla behaviour.
        return active ? BedrockNameTagAnchors.lookedAt(picked, BedrockActorPicking::owner) : picked;
    }
}
