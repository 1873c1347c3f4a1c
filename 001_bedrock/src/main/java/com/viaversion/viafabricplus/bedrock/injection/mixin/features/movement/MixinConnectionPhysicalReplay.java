/*
 * Cancels Connection.send at its head whenever PhysicalReplayContext reports that this
 * connection's outgoing packets are suppressed.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalReplayContext;

import net.minecraft.network.Connection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Connection.class)
public abstract class MixinConnectionPhysicalReplay {

    /**
     * Packets that replayed physics sends again are dropped: the server already got them live.
     */
    @Inject(method = "send(Lnet/minecraft/network/protocol/Packet;)V", at = @At("HEAD"), cancellable = true)
    private void suppressReplayedPackets(final CallbackInfo ci) {
        // The check is made per connection, before any of send's body runs, so a cancelled packet
        // is never queued; when the check is false, send runs unchanged.
        if (PhysicalReplayContext.suppressesNetwork((Connection) (Object) this)) ci.cancel();
    }
}
