/*
 * Replaces the game time a level reports while physics is replayed. The live value from
 * getGameTime gives way to the time PhysicalReplayContext returns for this level.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalReplayContext;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Level.class)
public abstract class MixinLevelPhysicalReplay {

    /**
     * Replayed physics reads the game time of the frame it replays.
     */
    @ModifyReturnValue(method = "getGameTime", at = @At("RETURN"))
    private long replayGameTime(final long live) {
        final Long historical = PhysicalReplayContext.gameTime((Level) (Object) this);
        // A null answer means no recorded time applies to this level, so the live value passes
        // through unchanged.
        return historical == null ? live : historical;
    }
}
