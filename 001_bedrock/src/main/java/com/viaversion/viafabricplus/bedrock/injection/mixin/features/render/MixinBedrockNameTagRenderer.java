/*
 * Adjusts entity name tags in two places. After render-state extraction it moves or hides the tag,
 * and at submission it swaps the light value. Both places gate on BedrockNameTagAnchors.styled,
 * given whether the target version is the latest Bedrock protocol. On a direct Bedrock connection,
 * a per-entity snapshot looked up by connection, entity id and UUID drives attachment, hiding and
 * depth testing. Otherwise a proxy attachment is derived from the entity's type flags and
 * bounding-box height.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorPicking;
import com.viaversion.viafabricplus.bedrock.render.BedrockNameTagAnchors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.BedrockProtocolVersion;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntityRenderer.class)
public abstract class MixinBedrockNameTagRenderer {
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void extractNativeNameTag(
        final Entity entity,
        final EntityRenderState state,
        final float partialTicks,
        final CallbackInfo ci
    ) {
        // Passed both to the styled gate and to the branch below. When styling is on without a
        // direct Bedrock target, the proxy path handles the tag.
        final boolean directBedrock = ViaFabricPlus.api().targetVersion().equals(BedrockProtocolVersion.BEDROCK_LATEST);
        if (!BedrockNameTagAnchors.styled(directBedrock)) {
            return;
        }

        if (directBedrock) {
            final BedrockNameTagAnchors.Snapshot snapshot = BedrockNameTagAnchors.get(
                ViaFabricPlus.api().userConnection(), entity.getId(), entity.getUUID()
            );
            // With no snapshot for this entity, the vanilla attachment, name and visibility are
            // left untouched.
            if (snapshot == null) {
                return;
            }
            state.nameTagAttachment = snapshot.attachment(state.nameTagAttachment);
            // Hiding is only considered when vanilla produced a name. It weighs the snapshot,
            // whether the entity is a player, whether the crosshair target (mapped to its owner
            // through BedrockActorPicking) is this entity, and the squared camera distance.
            // Nulling the name drops the tag for this frame.
            if (state.nameTag != null && BedrockNameTagAnchors.hidesName(
                snapshot,
                entity instanceof Player,
                BedrockNameTagAnchors.lookedAt(Minecraft.getInstance().crosshairPickEntity, BedrockActorPicking::owner) == entity,
                state.distanceToCameraSq
            )) {
                state.nameTag = null;
            }
            if (snapshot.depthTested()) {
                // Depth-tested Bedrock name tags are rendered as discrete, not see-through.
                state.isDiscrete = true;
            }
        } else {
            // The marker argument is true only for armor stands flagged as markers, and the
            // vanilla attachment is passed in as the base value.
            state.nameTagAttachment = BedrockNameTagAnchors.proxyAttachment(
                true,
                entity instanceof Interaction,
                entity instanceof ArmorStand armorStand && armorStand.isMarker(),
                entity.getBbHeight(),
                state.nameTagAttachment
            );
        }
    }

    @WrapOperation(
        method = "submitNameDisplay(Lnet/minecraft/client/renderer/entity/state/EntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;I)V",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/SubmitNodeCollector;submitNameTag(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/world/phys/Vec3;ILnet/minecraft/network/chat/Component;ZILnet/minecraft/client/renderer/state/level/CameraRenderState;)V")
    )
    private void submitNativeNameTag(
        final SubmitNodeCollector collector,
        final PoseStack poses,
        final @Nullable Vec3 attachment,
        final int offset,
        final Component name,
        final boolean seeThrough,
        final int light,
        final CameraRenderState camera,
        final Operation<Void> original
    ) {
        // Styling is re-evaluated at submit time rather than carried on the render state, so it
        // follows the current target version. !seeThrough tells the light helper the pass is
        // depth-tested.
        final boolean bedrock = BedrockNameTagAnchors.styled(ViaFabricPlus.api().targetVersion().equals(BedrockProtocolVersion.BEDROCK_LATEST));
        // Bedrock name tags take their own light value, depending on whether the pass is depth-tested.
        original.call(collector, poses, attachment, offset, name, seeThrough, bedrock ? BedrockNameTagAnchors.light(!seeThrough, light) : light, camera);
    }
}
