/*
 * Both hooks sit in the client level tick and share one schedule lookup, which yields null unless
 * the level's end-flash state implements IBedrockEndFlash and hands back a schedule. The first
 * wraps the delayed flash sound that Java queues and drops it whenever a schedule exists. The
 * second runs after the end-flash state ticks and, on the ticks the schedule marks, plays the
 * flash sound itself at the schedule's offset from the local player.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.sound;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockEndFlash;
import com.viaversion.viafabricplus.bedrock.render.light.BedrockEndFlash;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.EndFlashState;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While a Bedrock end-flash schedule is active, the Java delayed flash sound is skipped and
 * the flash sound is played from the schedule instead.
 */
@Mixin(ClientLevel.class)
public abstract class MixinBedrockEndFlashSound {

    /**
     * Fixed volume for every scheduled flash sound; only the pitch varies per play, drawn between
     * MIN_PITCH and MAX_PITCH.
     */
    @Unique
    private static final float VOLUME = 6.25F;
    @Unique
    private static final float MIN_PITCH = 0.8F;
    @Unique
    private static final float MAX_PITCH = 1.0F;

    @Shadow
    @Final
    private Minecraft minecraft;

    @Shadow
    public abstract net.minecraft.client.renderer.EndFlashState endFlashState();

    @WrapOperation(method = "tick", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/sounds/SoundManager;playDelayed(Lnet/minecraft/client/resources/sounds/SoundInstance;I)V"))
    private void skipJavaFlashSound(SoundManager instance, SoundInstance soundInstance, int i, Operation<Void> playOperation) {
        // Only play the Java sound when no Bedrock schedule replaces it.
        final BedrockEndFlash schedule = viaFabricPlusBedrock$schedule();
        // A null schedule means plain Java behaviour, so the original delayed play call goes
        // through with its arguments unchanged.
        if (schedule == null) {
            playOperation.call(instance, soundInstance, i);
        }
    }

    /**
     * Placed after EndFlashState.tick so the schedule is read in the state that this tick's update
     * left behind.
     */
    @Inject(method = "tick", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/EndFlashState;tick(J)V", shift = At.Shift.AFTER))
    private void playNativeFlashSound(final BooleanSupplier shouldTickEntities, final CallbackInfo ci) {
        final BedrockEndFlash schedule = viaFabricPlusBedrock$schedule();
        final LocalPlayer player = this.minecraft.player;
        // Without a local player there is no position to offset from, so nothing plays; the
        // schedule alone decides which ticks produce a sound.
        if (schedule == null || player == null || !schedule.soundThisTick()) {
            return;
        }
        // The offset is an x, y, z displacement from the player's feet X/Z and eye Y, e.g. offset
        // {10, 5, -3} for a player at (0, 64, 0) with eye height 1.62 puts the sound at (10,
        // 70.62, -3).
        final double[] offset = schedule.soundOffset();
        // The player's random supplies both the pitch and the random handed to the sound instance.
        final RandomSource random = player.getRandom();
        this.minecraft.getSoundManager().play(new SimpleSoundInstance(
            SoundEvents.WEATHER_END_FLASH,
            SoundSource.WEATHER,
            VOLUME,
            Mth.randomBetween(random, MIN_PITCH, MAX_PITCH),
            random,
            player.getX() + offset[0],
            player.getEyeY() + offset[1],
            player.getZ() + offset[2]
        ));
    }

    @Unique
    private BedrockEndFlash viaFabricPlusBedrock$schedule() {
        final net.minecraft.client.renderer.EndFlashState state = this.endFlashState();
        // Any state that is not an IBedrockEndFlash yields null, and so does a null schedule from
        // one; in either case both hooks keep the Java path.
        return state instanceof IBedrockEndFlash endFlash ? endFlash.viaFabricPlusBedrock$nativeSchedule() : null;
    }

}
