package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.render.BedrockActorPicking;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sends an attack on a Bedrock actor natively, with its picked position, in place of the game's
 * attack; the game's attack runs when no native attack was sent.
 */
@Mixin(MultiPlayerGameMode.class)
public abstract class MixinNativeActorAttack {
    @Inject(method = "attack", at = @At("HEAD"), cancellable = true)
    private void viaFabricPlusBedrock$nativeAttack(final Player player, final Entity target, final CallbackInfo ci) {
        if (BedrockActorPicking.attack(target)) ci.cancel();
    }
}
