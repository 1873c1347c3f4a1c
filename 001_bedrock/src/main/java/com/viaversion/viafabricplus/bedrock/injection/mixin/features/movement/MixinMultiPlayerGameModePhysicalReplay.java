package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalReplayContext;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.world.level.GameType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(MultiPlayerGameMode.class)
public abstract class MixinMultiPlayerGameModePhysicalReplay {

    /**
     * Replayed physics sees the game mode the local player had in the frame it replays.
     */
    @ModifyReturnValue(method = "getPlayerMode", at = @At("RETURN"))
    private GameType replayGameMode(final GameType live) {
        return PhysicalReplayContext.gameMode(live);
    }
}
