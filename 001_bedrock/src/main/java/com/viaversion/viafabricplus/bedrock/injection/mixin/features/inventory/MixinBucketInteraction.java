/*
 * On a Bedrock connection, takes over the main-hand use of an empty bucket whenever a fluid source
 * lies along the player's view. It traces from the eyes to the block interaction range and, on a
 * hit, replays that hit through useItemOn as a block interaction, then tells BedrockItemUse that a
 * fluid was picked up. Vanilla useItem is then cancelled with SUCCESS. In every other case, and
 * when nothing is hit, vanilla useItem runs unchanged.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.inventory;

import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.input.BedrockItemUse;
import com.viaversion.viafabricplus.bedrock.inventory.BedrockBucketInteraction;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** On Bedrock, lets an empty bucket in the main hand collect the fluid source found along the player's view. */
@Mixin(MultiPlayerGameMode.class)
public abstract class MixinBucketInteraction {

    /**
     * Cancellable at HEAD so a handled pickup can skip the vanilla useItem body entirely.
     */
    @Inject(method = "useItem(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/InteractionHand;)Lnet/minecraft/world/InteractionResult;", at = @At("HEAD"), cancellable = true)
    private void viaFabricPlusBedrock$collectBedrockFluid(final Player player, final InteractionHand hand, final CallbackInfoReturnable<InteractionResult> cir) {
        // The pattern match also binds the LocalPlayer that useItemOn requires.
        if (!BedrockInputPermissions.isBedrockConnection() || hand != InteractionHand.MAIN_HAND || !player.getItemInHand(hand).is(Items.BUCKET)
                || !(player instanceof final LocalPlayer localPlayer) || player.isSpectator()) {
            return;
        }
        // Trace for a fluid source within block interaction range.
        final Vec3 startPos = player.getEyePosition();
        // The end point lies on the unit view vector scaled by the range: a range of 4.5 puts it
        // 4.5 blocks in front of the eyes.
        final BlockHitResult hit = BedrockBucketInteraction.sourceHit(player.level(), startPos,
                startPos.add(player.getViewVector(1.0F).scale(player.blockInteractionRange())), CollisionContext.of(player));
        // No source found, so the plain item use proceeds.
        if (hit == null) {
            return;
        }

        // Use the hit as a block interaction instead of the plain item use.
        ((MultiPlayerGameMode) (Object) this).useItemOn(localPlayer, hand, hit);
        // Reported only after useItemOn has run.
        BedrockItemUse.pickedUpFluid();
        cir.setReturnValue(InteractionResult.SUCCESS);
    }
}
