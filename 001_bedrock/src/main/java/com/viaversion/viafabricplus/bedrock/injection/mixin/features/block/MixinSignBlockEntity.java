/*
 * Once a sign block entity has loaded its data, reads extra flags for each face from its
 * "front_text" and "back_text" child entries. The flags go into the matching SignText through the
 * IBedrockSignText interface that the SignText mixin adds.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.block;

import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockSignText;

import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.storage.ValueInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SignBlockEntity.class)
public abstract class MixinSignBlockEntity {

    @Shadow
    private SignText frontText;

    @Shadow
    private SignText backText;

    /**
     * Runs at TAIL so that frontText and backText already hold the objects loaded for this sign.
     */
    @Inject(method = "loadAdditional", at = @At("TAIL"))
    private void readBedrockFaceFlags(final ValueInput input, final CallbackInfo ci) {
        readFlags(input, "front_text", frontText);
        readFlags(input, "back_text", backText);
    }

    @Unique
    private static void readFlags(final ValueInput input, final String key, final SignText text) {
        // SignText.EMPTY is one static constant shared by reference, so writing flags into it
        // would change them for every sign that uses it.
        if (text != SignText.EMPTY) {
            // When the child entry is absent, nothing is read and the face keeps the flags it
            // already had.
            input.child(key).ifPresent(((IBedrockSignText) text)::viaFabricPlusBedrock$readFlags);
        }
    }

}
