package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.viaversion.viafabricplus.bedrock.render.BedrockPlayerSkins;

import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.world.entity.player.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The player list draws faces from the head skin of an installed Bedrock skin, whose texture holds
 * the head where the game's head model reads it.
 */
@Mixin(PlayerTabOverlay.class)
public abstract class MixinBedrockPlayerHeadSkins {

    @WrapOperation(
        method = "extractRenderState",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/PlayerInfo;getSkin()Lnet/minecraft/world/entity/player/PlayerSkin;")
    )
    private PlayerSkin headSkin(final PlayerInfo info, final Operation<PlayerSkin> original) {
        final PlayerSkin skin = original.call(info);
        return BedrockPlayerSkins.hasInstalledSkins() ? BedrockPlayerSkins.headSkin(info.getProfile().id(), skin) : skin;
    }
}
