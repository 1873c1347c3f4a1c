package com.viaversion.viafabricplus.bedrock.injection.mixin.features.input;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.viaversion.viafabricplus.bedrock.input.BedrockPlayerModes;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Player.class)
public abstract class MixinBedrockPortalWait {

    /**
     * While the server's mode owns the local player, the portal wait is its portal duration.
     */
    @ModifyReturnValue(method = "getPortalWaitTime", at = @At("RETURN"))
    private int viaFabricPlusBedrock$nativePortalWait(final int wait) {
        return BedrockPlayerModes.portalDuration((Player) (Object) this, wait);
    }

}
