/*
 * Wraps SpecialProtocolVersion.customComparator so that each instance runs the original method
 * once and stores its result in an added field. Later calls on that instance return the stored
 * comparator. require = 0 lets the wrapper be skipped when the target method is absent.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.core.performance;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;
import com.viaversion.viaversion.protocol.SpecialProtocolVersion;

import java.util.Comparator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(value = SpecialProtocolVersion.class, remap = false)
public abstract class MixinSpecialProtocolVersion {
    /**
     * Belongs to one instance and is not shared between SpecialProtocolVersion objects; it stays
     * null until the first call succeeds.
     */
    @Unique
    private Comparator<ProtocolVersion> viaFabricPlusBedrock$comparator;

    /**
     * Caches the comparator returned by {@code customComparator()} after the first call and reuses
     * it for every call thereafter.
     */
    @WrapMethod(method = "customComparator", require = 0)
    private Comparator<ProtocolVersion> keepComparator(final Operation<Comparator<ProtocolVersion>> original) {
        Comparator<ProtocolVersion> comparator = viaFabricPlusBedrock$comparator;
        // If the original returns null, nothing is stored, so the original runs again on the next
        // call.
        if (comparator == null) {
            comparator = original.call();
            viaFabricPlusBedrock$comparator = comparator;
        }

        return comparator;
    }
}
