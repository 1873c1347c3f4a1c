package com.viaversion.viafabricplus.bedrock.injection.mixin.features.input;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.viaversion.viafabricplus.bedrock.input.BedrockActorUse;
import com.viaversion.viafabricplus.bedrock.input.BedrockItemUse;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Bedrock rules on the game mode's predicted uses: air-use admission, the held trapdoor layer, and
 * the use predictions that reach the translator ahead of each use packet.
 */
@Mixin(MultiPlayerGameMode.class)
public abstract class MixinBedrockGameModeUse {

    /**
     * While trapdoors are placed with the key held, a click off the first one's layer or on a
     * trapdoor is refused before anything is sent.
     */
    @Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true)
    private void viaFabricPlusBedrock$heldTrapdoorLayer(final LocalPlayer player, final InteractionHand hand, final BlockHitResult hit,
                                                        final CallbackInfoReturnable<InteractionResult> cir) {
        if (!BedrockItemUse.allows(hit.getBlockPos(), player.level().getBlockState(hit.getBlockPos()))) cir.setReturnValue(InteractionResult.FAIL);
    }

    /**
     * The block use's cursor is taken before it runs and its outcome after, for the prediction.
     */
    @WrapMethod(method = "performUseItemOn")
    private InteractionResult viaFabricPlusBedrock$predictBlockUse(final LocalPlayer player, final InteractionHand hand, final BlockHitResult hit,
                                                                   final Operation<InteractionResult> original) {
        BedrockItemUse.beginPrediction(hit);
        final InteractionResult result = original.call(player, hand, hit);
        BedrockItemUse.predicted(result.consumesAction());
        return result;
    }

    /**
     * Building on with a block item uses the item, never the clicked block.
     */
    @ModifyExpressionValue(method = "performUseItemOn", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;isSecondaryUseActive()Z"))
    private boolean viaFabricPlusBedrock$suppressInteraction(final boolean secondaryUse) {
        return secondaryUse || BedrockItemUse.suppressInteraction();
    }

    /**
     * An air use refused by the Bedrock repeat rules sends nothing; an admitted one keeps the held
     * stack for the prediction.
     */
    @Inject(method = "useItem", at = @At("HEAD"), cancellable = true)
    private void viaFabricPlusBedrock$beginAirUse(final Player player, final InteractionHand hand, final CallbackInfoReturnable<InteractionResult> cir) {
        if (!BedrockItemUse.beginAirUse(hand, player.getItemInHand(hand))) {
            cir.setReturnValue(InteractionResult.PASS);
            return;
        }
        BedrockItemUse.beginItemPrediction(hand, player.getItemInHand(hand));
    }

    @Inject(method = "useItem", at = @At("RETURN"))
    private void viaFabricPlusBedrock$airResult(final Player player, final InteractionHand hand, final CallbackInfoReturnable<InteractionResult> cir) {
        BedrockItemUse.airResult(hand);
    }

    /**
     * The translator takes a prediction when it handles the use packet of the same sequence, so
     * the prediction goes first.
     */
    @WrapOperation(method = "startPrediction", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/ClientPacketListener;send(Lnet/minecraft/network/protocol/Packet;)V"))
    private void viaFabricPlusBedrock$sendPrediction(final ClientPacketListener connection, final Packet<?> packet, final Operation<Void> original,
                                                     @Local(ordinal = 0) final int sequence) {
        if (packet instanceof ServerboundUseItemOnPacket) BedrockItemUse.sendPrediction(sequence);
        else if (packet instanceof final ServerboundUseItemPacket use) BedrockItemUse.sendItemPrediction(sequence, use.getHand());
        original.call(connection, packet);
    }

    /**
     * A successful use of an interaction entity may go on to an item use.
     */
    @ModifyReturnValue(method = "interact", at = @At("RETURN"))
    private InteractionResult viaFabricPlusBedrock$interactionPassThrough(final InteractionResult result, final Player player, final Entity target,
                                                                       final InteractionHand hand) {
        return BedrockActorUse.result(target, hand, player.getItemInHand(hand), result);
    }
}
