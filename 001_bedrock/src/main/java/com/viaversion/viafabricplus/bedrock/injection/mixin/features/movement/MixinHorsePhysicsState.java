/*
 * Routes a horse's rider input, ridden yaw and jump power through BedrockHorseMovement, and
 * exposes the horse's private movement and animation state to a PhysicalState.Builder so it can be
 * captured and written back. Each tick starts with BedrockHorseMovement.beforeTick, before vanilla
 * logic runs. Strafe and forward input are rewritten only when the rider is the LocalPlayer.
 * Rotation and jump power are replaced only when BedrockHorseMovement.applies(horse) is true;
 * otherwise the vanilla values pass through unchanged.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.viaversion.viafabricplus.bedrock.input.BedrockHorseMovement;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalState;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalStateAccess;

import java.util.Objects;
import java.util.function.UnaryOperator;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec2;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractHorse.class)
public abstract class MixinHorsePhysicsState implements PhysicalStateAccess.Horse {

    /**
     * Keys that identify each captured value in the builder: the synced flag byte plus one key per
     * shadowed field below.
     */
    private enum Field {
        FLAGS,
        EATING_COUNTER,
        MOUTH_COUNTER,
        STAND_COUNTER,
        TAIL_COUNTER,
        SPRINT_COUNTER,
        PLAYER_JUMP_PENDING_SCALE,
        ALLOW_STAND_SLIDING,
        EAT_ANIM,
        EAT_ANIM_O,
        STAND_ANIM,
        STAND_ANIM_O,
        MOUTH_ANIM,
        MOUTH_ANIM_O
    }

    /**
     * Shadowed private horse fields that the setter lambdas in captureHorsePhysics read and assign
     * directly.
     */
    @Shadow private int eatingCounter;
    @Shadow private int mouthCounter;
    @Shadow private int standCounter;
    @Shadow private int tailCounter;
    @Shadow private int sprintCounter;
    @Shadow private float playerJumpPendingScale;
    @Shadow private boolean allowStandSliding;
    @Shadow private float eatAnim;
    @Shadow private float eatAnimO;
    @Shadow private float standAnim;
    @Shadow private float standAnimO;
    @Shadow private float mouthAnim;
    @Shadow private float mouthAnimO;
    /**
     * Key for the synced flag byte, which lives in SynchedEntityData rather than in a field, so it
     * is read and written through the entity data.
     */
    @Shadow @Final private static EntityDataAccessor<Byte> DATA_ID_FLAGS;

    /**
     * Runs at HEAD so rider input is gathered before vanilla tick logic moves the horse.
     */
    @Inject(method = "tick", at = @At("HEAD"))
    private void gatherRiderInputBeforeHorseMovement(final CallbackInfo ci) {
        BedrockHorseMovement.beforeTick((AbstractHorse) (Object) this);
    }

    /**
     * require and allow of 1 mean exactly one read of xxa must match, or applying the mixin fails.
     * The boolean passed is false for this strafe read and true for the forward read below.
     */
    @ModifyExpressionValue(method = "getRiddenInput", at = @At(value = "FIELD", target = "Lnet/minecraft/world/entity/player/Player;xxa:F"), require = 1, allow = 1)
    private float useNativeRiddenStrafe(final float movement, @Local(argsOnly = true) final Player player) {
        return player instanceof final LocalPlayer local ? BedrockHorseMovement.riddenInput((AbstractHorse) (Object) this, local, movement, false) : movement;
    }

    @ModifyExpressionValue(method = "getRiddenInput", at = @At(value = "FIELD", target = "Lnet/minecraft/world/entity/player/Player;zza:F"), require = 1, allow = 1)
    private float useNativeRiddenForward(final float movement, @Local(argsOnly = true) final Player player) {
        return player instanceof final LocalPlayer local ? BedrockHorseMovement.riddenInput((AbstractHorse) (Object) this, local, movement, true) : movement;
    }

    @WrapOperation(
            method = "tickRidden",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/animal/equine/AbstractHorse;getRiddenRotation(Lnet/minecraft/world/entity/LivingEntity;)Lnet/minecraft/world/phys/Vec2;"),
            require = 1, allow = 1
    )
    private Vec2 easeNativeRiddenYaw(final AbstractHorse horse, final LivingEntity controller, final Operation<Vec2> original) {
        // The vanilla rotation is computed first; only its yaw component is eased from the horse's
        // current yaw, and pitch is kept as it is.
        final Vec2 rotation = original.call(horse, controller);
        return BedrockHorseMovement.applies(horse) ? new Vec2(rotation.x, BedrockHorseMovement.easeYaw(horse.getYRot(), rotation.y)) : rotation;
    }

    @WrapOperation(
            method = "executeRidersJump",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/animal/equine/AbstractHorse;getJumpPower(F)F"),
            require = 1, allow = 1
    )
    private float reduceNativeJumpBoostOnHoney(final AbstractHorse horse, final float speed, final Operation<Float> original) {
        // When the Bedrock path applies, the original getJumpPower is not called at all.
        return BedrockHorseMovement.applies(horse) ? BedrockHorseMovement.jumpPower(horse, speed) : original.call(horse, speed);
    }

    @Override
    public void captureHorsePhysics(final PhysicalState.Builder state) {
        final SynchedEntityData data = ((AbstractHorse) (Object) this).getEntityData();
        // Flags use an identity copy, equals for comparison, and a merge lambda that takes a
        // previous and a next value instead of overwriting the whole byte.
        state.capture(Field.FLAGS, data.get(DATA_ID_FLAGS), value -> data.set(DATA_ID_FLAGS, value), UnaryOperator.identity(), Objects::equals,
                (previous, next) -> {
                    // Only overwrite the flag bits that differ between the two states
                    final int changed = previous ^ next;
                    // Example: previous 0110 and next 0011 give changed 0101; if current is 1110,
                    // (1110 & ~0101) = 1010 and (0011 & 0101) = 0001, so the result is 1011. Bit
                    // 3, which is unchanged between the states, is kept from the current data.
                    data.set(DATA_ID_FLAGS, (byte) ((data.get(DATA_ID_FLAGS) & ~changed) | (next & changed)));
                });
        // Counters and animation values use the short form, passing the current value and a lambda
        // that assigns the shadow field.
        state.capture(Field.EATING_COUNTER, eatingCounter, value -> eatingCounter = value);
        state.capture(Field.MOUTH_COUNTER, mouthCounter, value -> mouthCounter = value);
        state.capture(Field.STAND_COUNTER, standCounter, value -> standCounter = value);
        state.capture(Field.TAIL_COUNTER, tailCounter, value -> tailCounter = value);
        state.capture(Field.SPRINT_COUNTER, sprintCounter, value -> sprintCounter = value);
        state.capture(Field.PLAYER_JUMP_PENDING_SCALE, playerJumpPendingScale, value -> playerJumpPendingScale = value);
        state.capture(Field.ALLOW_STAND_SLIDING, allowStandSliding, value -> allowStandSliding = value);
        state.capture(Field.EAT_ANIM, eatAnim, value -> eatAnim = value);
        state.capture(Field.EAT_ANIM_O, eatAnimO, value -> eatAnimO = value);
        state.capture(Field.STAND_ANIM, standAnim, value -> standAnim = value);
        state.capture(Field.STAND_ANIM_O, standAnimO, value -> standAnimO = value);
        state.capture(Field.MOUTH_ANIM, mouthAnim, value -> mouthAnim = value);
        state.capture(Field.MOUTH_ANIM_O, mouthAnimO, value -> mouthAnimO = value);
    }
}
