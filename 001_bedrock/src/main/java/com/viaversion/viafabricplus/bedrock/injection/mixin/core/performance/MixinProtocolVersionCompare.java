/*
 * Makes ProtocolVersion.compareTo return 0 at once when a version is compared with itself. Every
 * other comparison runs the original method. Because require = 0, the injection is skipped instead
 * of failing when the target method is not found.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.core.performance;

import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ProtocolVersion.class, remap = false)
public abstract class MixinProtocolVersionCompare {
    /**
     * Short-circuits the self-comparison. Comparing different versions still falls through to the
     * original.
     */
    @Inject(method = "compareTo(Lcom/viaversion/viaversion/api/protocol/version/ProtocolVersion;)I", at = @At("HEAD"), cancellable = true, require = 0)
    private void compareSameVersion(final ProtocolVersion other, final CallbackInfoReturnable<Integer> cir) {
        // This is a reference check only, so an equal but distinct instance still goes through the
        // original compareTo.
        if ((Object) this == other) {
            // Setting a return value on a cancellable callback cancels the original method, so its
            // body does not run.
            cir.setReturnValue(0);
        }
    }

}
