/*
 * Exposes three pieces of SoundEngine state to Bedrock playback through IBedrockSoundEngine, and
 * mirrors five engine lifecycle calls into BedrockSoundPlayback, passing the engine itself each
 * time. As a result, Bedrock voices are ticked, paused, resumed, cleared and abandoned together
 * with the engine's own sounds.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.sound;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockSoundPlayback;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockSoundEngine;

import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.sounds.SoundSource;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives Bedrock sound playback the engine's state and runs its voices with the engine: ticked
 * with it, paused and resumed with it, dropped when it stops everything or shuts down.
 */
@Mixin(SoundEngine.class)
public abstract class MixinBedrockSoundEngine implements IBedrockSoundEngine {

    /**
     * The engine's loaded flag, read through viaFabricPlusBedrock$isLoaded.
     */
    @Shadow
    private boolean loaded;

    /**
     * The engine's channel pool, handed out so Bedrock voices can take channels from the same pool
     * as the game's sounds.
     */
    @Shadow
    @Final
    private ChannelAccess channelAccess;

    @Shadow
    protected abstract float calculateVolume(float volume, SoundSource category);

    @Override
    public boolean viaFabricPlusBedrock$isLoaded() {
        return this.loaded;
    }

    @Override
    public ChannelAccess viaFabricPlusBedrock$channels() {
        return this.channelAccess;
    }

    /**
     * Delegates to the engine's own volume calculation, so a Bedrock voice's gain follows the same
     * category volume settings that game sounds use.
     */
    @Override
    public float viaFabricPlusBedrock$categoryGain(final float volume, final SoundSource category) {
        return this.calculateVolume(volume, category);
    }

    /**
     * Runs after the engine's own tick on every call. The paused flag is not passed on.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void tickBedrockSounds(final boolean paused, final CallbackInfo ci) {
        BedrockSoundPlayback.tick((SoundEngine) (Object) this);
    }

    /**
     * Runs after the game has paused its channels, and the same exception list is passed along.
     */
    @Inject(method = "pauseAllExcept", at = @At("TAIL"))
    private void pauseBedrockSounds(final SoundSource[] exceptions, final CallbackInfo ci) {
        BedrockSoundPlayback.pause((SoundEngine) (Object) this, exceptions);
    }

    @Inject(method = "resume", at = @At("TAIL"))
    private void resumeBedrockSounds(final CallbackInfo ci) {
        BedrockSoundPlayback.resume((SoundEngine) (Object) this);
    }

    /**
     * At HEAD, so Bedrock playback is told before the engine stops its channels.
     */
    @Inject(method = "stopAll", at = @At("HEAD"))
    private void clearBedrockSounds(final CallbackInfo ci) {
        BedrockSoundPlayback.cleared((SoundEngine) (Object) this);
    }

    /**
     * Also at HEAD, ahead of the engine's teardown.
     */
    @Inject(method = "destroy", at = @At("HEAD"))
    private void abandonBedrockSounds(final CallbackInfo ci) {
        BedrockSoundPlayback.abandoned((SoundEngine) (Object) this);
    }
}
