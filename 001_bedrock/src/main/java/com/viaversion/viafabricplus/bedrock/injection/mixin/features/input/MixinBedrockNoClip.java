package com.viaversion.viafabricplus.bedrock.injection.mixin.features.input;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.viaversion.viafabricplus.bedrock.input.BedrockPlayerModes;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Player.class)
public abstract class MixinBedrockNoClip {

    /**
     * Each tick the player passes through blocks as the server's no-clip ability says while the
     * server's mode owns it, else as a spectator does.
     */
    @ModifyExpressionValue(method = "tick", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/player/Player;isSpectator()Z", ordinal = 0))
    private boolean viaFabricPlusBedrock$nativeNoClip(final boolean spectator) {
        return BedrockPlayerModes.noClip((Player) (Object) this, spectator);
    }

}
