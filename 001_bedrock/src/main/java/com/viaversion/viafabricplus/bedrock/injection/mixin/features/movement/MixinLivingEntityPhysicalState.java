/*
 * Exposes a living entity's movement state to physics replay and feeds recorded equipment back
 * into it. captureLivingPhysics hands eleven fields to a PhysicalState.Builder, each under its own
 * Field key and paired with a setter lambda, so the builder can later write recorded values
 * straight back into this entity. getItemBySlot returns the stack PhysicalReplayContext holds for
 * this entity and slot when there is one; otherwise it returns the live stack.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalReplayContext;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalState;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalStateAccess;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(LivingEntity.class)
public abstract class MixinLivingEntityPhysicalState implements PhysicalStateAccess.Living {

    /**
     * These shadowed fields are the entity's own storage, and the capture setters assign them
     * directly.
     */
    @Shadow protected boolean jumping;
    @Shadow private int noJumpDelay;
    @Shadow private float speed;
    @Shadow private float swimAmount;
    @Shadow private float swimAmountO;
    @Shadow protected int fallFlyTicks;
    @Shadow public float xxa;
    @Shadow public float yya;
    @Shadow public float zza;
    @Shadow public float yBodyRot;
    @Shadow public float yHeadRot;

    /**
     * Keys for the captured values. Being a private enum, they stay distinct from keys of any
     * other enum that captures player or other state into the same builder.
     */
    private enum Field {
        JUMPING, NO_JUMP_DELAY, SPEED, SWIM_AMOUNT, SWIM_AMOUNT_O, FALL_FLY_TICKS, XXA, YYA, ZZA, Y_BODY_ROT, Y_HEAD_ROT
    }

    @Override
    public void captureLivingPhysics(final PhysicalState.Builder state) {
        // To add a replayed field, add both a Field constant and a capture line here, giving its
        // current value and a setter.
        state.capture(Field.JUMPING, this.jumping, value -> this.jumping = value);
        state.capture(Field.NO_JUMP_DELAY, this.noJumpDelay, value -> this.noJumpDelay = value);
        state.capture(Field.SPEED, this.speed, value -> this.speed = value);
        state.capture(Field.SWIM_AMOUNT, this.swimAmount, value -> this.swimAmount = value);
        state.capture(Field.SWIM_AMOUNT_O, this.swimAmountO, value -> this.swimAmountO = value);
        state.capture(Field.FALL_FLY_TICKS, this.fallFlyTicks, value -> this.fallFlyTicks = value);
        state.capture(Field.XXA, this.xxa, value -> this.xxa = value);
        state.capture(Field.YYA, this.yya, value -> this.yya = value);
        state.capture(Field.ZZA, this.zza, value -> this.zza = value);
        state.capture(Field.Y_BODY_ROT, this.yBodyRot, value -> this.yBodyRot = value);
        state.capture(Field.Y_HEAD_ROT, this.yHeadRot, value -> this.yHeadRot = value);
    }

    /**
     * Replayed physics sees the gear the actor wore when the frame was recorded.
     */
    @ModifyReturnValue(method = "getItemBySlot", at = @At("RETURN"))
    private ItemStack replayEquipment(final ItemStack live, @Local(argsOnly = true) final EquipmentSlot slot) {
        final ItemStack historical = PhysicalReplayContext.equipment((LivingEntity) (Object) this, slot);
        // A null from the context keeps the live stack, so a slot with no recorded stack reads as
        // usual.
        return historical == null ? live : historical;
    }
}
