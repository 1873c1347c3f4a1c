/*
 * Cancels the vanilla music manager's tick from its start for as long as BedrockCustomMusic
 * reports custom music as active, so the Java manager does none of its per-tick work during that
 * time.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.sound;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockCustomMusic;

import net.minecraft.client.sounds.MusicManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MusicManager.class)
public abstract class MixinBedrockCustomMusic {

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void waitForCustomMusic(CallbackInfo ci) {
        if (BedrockCustomMusic.active()) {
            ci.cancel();
        }
    }

}
