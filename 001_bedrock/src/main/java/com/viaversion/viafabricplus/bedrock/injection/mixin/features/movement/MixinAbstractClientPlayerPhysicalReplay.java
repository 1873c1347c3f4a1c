package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalReplayContext;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(AbstractClientPlayer.class)
public abstract class MixinAbstractClientPlayerPhysicalReplay {

    /**
     * Replayed physics sees the local player in the game mode it had in the frame it replays.
     */
    @ModifyReturnValue(method = "gameMode", at = @At("RETURN"))
    private GameType replayGameMode(final GameType live) {
        return PhysicalReplayContext.gameMode((Player) (Object) this, live);
    }
}
