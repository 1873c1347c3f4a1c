/*
 * Lets block model elements take their coordinates and rotation from BedrockBlockModelBounds.
 * Position reading can be replaced before the vanilla method runs. The rotation vanilla has
 * already parsed is always passed through the helper afterwards.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.block;

import com.google.gson.JsonObject;
import com.viaversion.viafabricplus.bedrock.block.BedrockBlockModelBounds;

import net.minecraft.client.resources.model.cuboid.CuboidRotation;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.client.resources.model.cuboid.CuboidModelElement$Deserializer")
public abstract class MixinBlockModelElementDeserializer {
    @Inject(
            method = "getPosition",
            at = @At("HEAD"),
            cancellable = true
    )
    private static void readNativePosition(
            final JsonObject element,
            final String key,
            final CallbackInfoReturnable<Vector3f> cir
    ) {
        // A null result means the helper supplies nothing for this key, so the vanilla getPosition
        // body runs as usual. A non-null vector cancels that body.
        final Vector3f position = BedrockBlockModelBounds.position(element, key);

        if (position != null) {
            cir.setReturnValue(position);
        }
    }

    @Inject(
            method = "getRotation",
            at = @At("RETURN"),
            cancellable = true
    )
    private void readNativeTransform(final JsonObject element, final CallbackInfoReturnable<CuboidRotation> cir) {
        // Unlike positions, every rotation goes through the helper. The helper receives the
        // vanilla result, so it can keep that result or replace it.
        cir.setReturnValue(BedrockBlockModelBounds.rotation(element, cir.getReturnValue()));
    }
}
