package com.viaversion.viafabricplus.bedrock.injection.mixin.features.input;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.input.BedrockItemUse;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Bedrock use-key timing on the client's use path: each use starts an attempt, held repeats come
 * from frames while a Bedrock use repeats, and the hit a use acts on follows the placement line.
 */
@Mixin(Minecraft.class)
public abstract class MixinBedrockItemUse {

    /**
     * True only while a frame-driven repeat runs startUseItem.
     */
    @Unique
    private boolean viaFabricPlusBedrock$frameRepeat;

    @Shadow
    protected abstract void startUseItem();

    /**
     * The use from a consumed click is a fresh press.
     */
    @WrapOperation(method = "handleKeybinds", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Minecraft;startUseItem()V", ordinal = 0))
    private void viaFabricPlusBedrock$freshPress(final Minecraft client, final Operation<Void> original) {
        BedrockItemUse.begin(true);
        original.call(client);
    }

    /**
     * The game's held repeat; while a Bedrock use repeats from frames it is left to the frames.
     */
    @WrapOperation(method = "handleKeybinds", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Minecraft;startUseItem()V", ordinal = 1))
    private void viaFabricPlusBedrock$heldRepeat(final Minecraft client, final Operation<Void> original) {
        if (BedrockItemUse.repeatsFromFrames()) return;
        BedrockItemUse.begin(false);
        original.call(client);
    }

    /**
     * Once per frame: a held use repeats as soon as its Bedrock delay has passed, under the
     * game's own conditions for a held repeat (no screen or overlay, no item in use).
     */
    @Inject(method = "runTick", at = @At("HEAD"))
    private void viaFabricPlusBedrock$frameRepeat(final boolean advanceGameTime, final CallbackInfo ci) {
        final Minecraft client = (Minecraft) (Object) this;
        if (client.player == null || client.gui.screen() != null || client.gui.overlay() != null || client.player.isUsingItem()
            || !client.options.keyUse.isDown() || !BedrockItemUse.frameReady()) return;
        this.viaFabricPlusBedrock$frameRepeat = true;
        try {
            BedrockItemUse.begin(false);
            this.startUseItem();
        } finally {
            this.viaFabricPlusBedrock$frameRepeat = false;
        }
    }

    /**
     * On Bedrock, letting go of the use key ends the held use and releases the item there.
     */
    @WrapOperation(method = "handleKeybinds", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/MultiPlayerGameMode;releaseUsingItem(Lnet/minecraft/world/entity/player/Player;)V"))
    private void viaFabricPlusBedrock$releaseKey(final MultiPlayerGameMode gameMode, final Player player, final Operation<Void> original) {
        if (BedrockInputPermissions.isBedrockConnection()) BedrockItemUse.releaseKey();
        else original.call(gameMode, player);
    }

    /**
     * A miss while building on is replaced by the placement line's hit, so every read of the
     * hit in one use sees the same target.
     */
    @ModifyExpressionValue(method = "startUseItem", at = @At(value = "FIELD", target = "Lnet/minecraft/client/Minecraft;hitResult:Lnet/minecraft/world/phys/HitResult;", opcode = Opcodes.GETFIELD))
    private HitResult viaFabricPlusBedrock$lineHit(final HitResult hit) {
        return BedrockItemUse.repeatHit(hit);
    }

    @ModifyExpressionValue(method = "startUseItem", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/phys/HitResult;getType()Lnet/minecraft/world/phys/HitResult$Type;"))
    private HitResult.Type viaFabricPlusBedrock$hitType(final HitResult.Type type, @Local final InteractionHand hand) {
        return BedrockInputPermissions.isBedrockConnection() ? BedrockItemUse.hitType(type, hand) : type;
    }

    /**
     * A frame repeat may move the target along the line; with no cell to place in, the use ends
     * here. A failed block use can go on to an air use while block use is not active.
     */
    @WrapOperation(method = "startUseItem", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/MultiPlayerGameMode;useItemOn(Lnet/minecraft/client/player/LocalPlayer;Lnet/minecraft/world/InteractionHand;Lnet/minecraft/world/phys/BlockHitResult;)Lnet/minecraft/world/InteractionResult;"))
    private InteractionResult viaFabricPlusBedrock$useOnBlock(final MultiPlayerGameMode gameMode, final LocalPlayer player, final InteractionHand hand,
                                                              final BlockHitResult hit, final Operation<InteractionResult> original) {
        final BlockHitResult target = BedrockItemUse.blockHit(hit, this.viaFabricPlusBedrock$frameRepeat);
        if (target == null) return InteractionResult.FAIL;
        return BedrockItemUse.blockResult(original.call(gameMode, player, hand, target), hand);
    }

    /**
     * After every exit, so the attempt's outcome starts the block delay.
     */
    @Inject(method = "startUseItem", at = @At("RETURN"))
    private void viaFabricPlusBedrock$attempted(final CallbackInfo ci) {
        BedrockItemUse.attempted();
    }
}
