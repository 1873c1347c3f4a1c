package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.mojang.authlib.GameProfile;
import com.viaversion.viafabricplus.bedrock.render.BedrockPlayerSkins;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.world.entity.player.PlayerSkin;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Hands a player's installed Bedrock skin to the game's skin lookup, so the player is drawn with
 * it. Players without one keep the game's skin.
 */
@Mixin(PlayerInfo.class)
public abstract class MixinBedrockPlayerSkins {

    @Shadow
    @Final
    private GameProfile profile;

    @ModifyReturnValue(method = "getSkin", at = @At("RETURN"))
    private PlayerSkin installedSkin(final PlayerSkin original) {
        return BedrockPlayerSkins.hasInstalledSkins() ? BedrockPlayerSkins.skin(this.profile.id(), original) : original;
    }
}
