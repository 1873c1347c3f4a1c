package com.viaversion.viafabricplus.bedrock.injection.mixin.features.entity;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.authlib.GameProfile;
import com.viaversion.viafabricplus.bedrock.features.global.BedrockPlayerNames;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Player.class)
public abstract class MixinBedrockPlayerName {

    /**
     * The name the game shows for a player is its profile's name, or the name a Bedrock team gives it.
     */
    @WrapOperation(method = "getName", at = @At(value = "INVOKE", target = "Lcom/mojang/authlib/GameProfile;name()Ljava/lang/String;"))
    private String visibleName(final GameProfile profile, final Operation<String> original) {
        return BedrockPlayerNames.visibleName(profile);
    }
}
