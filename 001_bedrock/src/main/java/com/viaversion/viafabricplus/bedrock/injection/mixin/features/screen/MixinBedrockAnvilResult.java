/*
 * Cancels AnvilMenu.createResult at its start on Bedrock connections, so the menu's result is not
 * recomputed on the client.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.screen;

import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;

import net.minecraft.world.inventory.AnvilMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AnvilMenu.class)
public abstract class MixinBedrockAnvilResult {

    /**
     * require = 1 makes Mixin fail at load if createResult is not found, instead of silently
     * skipping the injection.
     */
    @Inject(method = "createResult", at = @At("HEAD"), cancellable = true, require = 1)
    private void keepBedrockResult(final CallbackInfo ci) {
        // on Bedrock connections the anvil result is not computed locally
        if (BedrockInputPermissions.isBedrockConnection()) {
            ci.cancel();
        }
    }
}
