/*
 * Swaps parts of LivingEntity's movement and item-use logic for Bedrock-style calculations when
 * playing over a Bedrock connection: climbing and scaffolding, ground and air acceleration,
 * gravity and drag, water and lava damping, gliding, levitation, swim blending and item-use
 * timing. Each hook is gated by a helper check, and most act only on the local player. State
 * passes between hooks within a single travelInAir call: the scaffolding-descent flag goes from
 * the climbing wrap to the gravity hook, and the shared bounce and gravity values go from
 * collision capture to gravity rounding. The item-use slot recorded when use starts is compared on
 * later ticks, and a use tick caught during movement is replayed at the end of tick().
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.llamalad7.mixinextras.expression.Definition;
import com.llamalad7.mixinextras.expression.Definitions;
import com.llamalad7.mixinextras.expression.Expression;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalDoubleRef;
import com.llamalad7.mixinextras.sugar.ref.LocalFloatRef;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockFlightMotion;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockTeleportTravel;
import com.viaversion.viafabricplus.bedrock.input.BedrockHorseMovement;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.input.BedrockMovementEffects;
import com.viaversion.viafabricplus.bedrock.input.BedrockUsedItem;
import com.viaversion.viafabricplus.bedrock.movement.BedrockAirMovement;
import com.viaversion.viafabricplus.bedrock.movement.BedrockBlockSlowdown;
import com.viaversion.viafabricplus.bedrock.movement.BedrockClimbingPhysics;
import com.viaversion.viafabricplus.bedrock.movement.BedrockFlightPhysics;
import com.viaversion.viafabricplus.bedrock.movement.BedrockFluidPhysics;
import com.viaversion.viafabricplus.bedrock.movement.BedrockGeyserPhysics;
import com.viaversion.viafabricplus.bedrock.movement.BedrockGroundState;
import com.viaversion.viafabricplus.bedrock.movement.BedrockMoveRelative;
import com.viaversion.viafabricplus.bedrock.movement.BedrockTeleportTravel;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.GlideMovement;
import net.draberia.viabedrock.api.model.WaterMovement;
import net.draberia.viabedrock.protocol.model.Position3f;

import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Targets LivingEntity. Almost every hook calls the original operation, or returns the original
 * value, when its condition does not hold, so other entities and Java connections keep vanilla
 * behaviour.
 */
@Mixin(LivingEntity.class)
public abstract class MixinLivingEntity {

    // Fluid interaction may push the player; keep the motion from before it so currents apply on the native tick
    @WrapOperation(method = "checkFallDamage", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;updateFluidInteraction()Z"), require = 1, allow = 1)
    private boolean keepNativeCurrentTiming(LivingEntity entity, Operation<Boolean> original) {
        // The motion is captured before the fluid update and written back after it, so only the
        // boolean result survives and any push from that call is discarded for this tick.
        if (entity instanceof LocalPlayer player && BedrockGroundState.applies(player)) {
            final Vec3 motion = entity.getDeltaMovement();
            final boolean inFluid = original.call(entity);
            entity.setDeltaMovement(motion);
            return inFluid;
        }
        return original.call(entity);
    }

    /**
     * Vanilla climbing is always computed first, but it is only returned when neither wall
     * climbing nor scaffolding applies to the local player.
     */
    @WrapOperation(method = "handleRelativeFrictionAndCalculateMovement", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;handleOnClimbable(Lnet/minecraft/world/phys/Vec3;)Lnet/minecraft/world/phys/Vec3;"), require = 1, allow = 1)
    private Vec3 applyNativeClimbingBeforeMovement(LivingEntity entity, Vec3 requestedMotion, Operation<Vec3> original) {
        final Vec3 javaMotion = original.call(entity, requestedMotion);
        // Cleared on every call so a descent flag from an earlier tick can never cancel gravity
        // when scaffolding is not involved this time.
        viaFabricPlusBedrock$scaffoldingDescent = false;
        if (!(entity instanceof LocalPlayer player)) return javaMotion;
        // Wall climbing builds its vertical motion from the requested motion, so the Java
        // climbable clamp is thrown away; horizontal components pass through unchanged.
        if (BedrockClimbingPhysics.applies(player)) {
            return new Vec3(
                requestedMotion.x,
                BedrockClimbingPhysics.beforeMovement(requestedMotion.y, player.input.keyPresses.jump(), player.isShiftKeyDown()),
                requestedMotion.z
            );
        }
        final boolean inScaffolding = BedrockClimbingPhysics.inScaffolding(player);
        final boolean overScaffolding = BedrockClimbingPhysics.overScaffolding(player);
        // Outside scaffolding and not standing above it, the Java climbing result is kept as is.
        if (!inScaffolding && !overScaffolding) return javaMotion;
        final boolean jumping = player.input.keyPresses.jump();
        final boolean sneaking = player.isShiftKeyDown();
        // Remembered so that gravity is skipped for this tick while descending
        viaFabricPlusBedrock$scaffoldingDescent = BedrockClimbingPhysics.descendsScaffolding(jumping, sneaking, inScaffolding, overScaffolding);
        // Scaffolding motion is recomputed from jump and sneak input together with the
        // in-scaffolding and over-scaffolding state.
        return new Vec3(
            requestedMotion.x,
            BedrockClimbingPhysics.beforeScaffoldingMovement(requestedMotion.y, jumping, sneaking, inScaffolding, overScaffolding),
            requestedMotion.z
        );
    }

    /**
     * When Bedrock air movement applies, Java's moveRelative is never called; acceleration uses
     * the yaw and a ground speed that BedrockBlockSlowdown derives from the Java speed.
     */
    @WrapOperation(method = "handleRelativeFrictionAndCalculateMovement", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;moveRelative(FLnet/minecraft/world/phys/Vec3;)V"), require = 1, allow = 1)
    private void applyNativeGroundAndAirAcceleration(LivingEntity entity, float speed, Vec3 input, Operation<Void> original) {
        if (entity instanceof LocalPlayer player && BedrockAirMovement.applies(player)) {
            player.setDeltaMovement(BedrockMoveRelative.accelerate(
                player.getDeltaMovement(),
                input,
                BedrockBlockSlowdown.groundSpeed(player, speed),
                player.getYRot()
            ));
        } else {
            original.call(entity, speed, input);
        }
    }

    /**
     * The block that sets friction in travelInAir is sampled from the player's exact coordinates
     * by BedrockBlockSlowdown instead of the Java lookup.
     */
    @WrapOperation(method = "travelInAir", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;getBlockPosBelowThatAffectsMyMovement()Lnet/minecraft/core/BlockPos;"), require = 1, allow = 1)
    private BlockPos sampleNativeGroundBlock(LivingEntity entity, Operation<BlockPos> original) {
        return entity instanceof LocalPlayer player && BedrockAirMovement.applies(player)
            ? BedrockBlockSlowdown.groundPos(player.getX(), player.getY(), player.getZ())
            : original.call(entity);
    }

    /**
     * Returning 1 leaves motion unscaled by the Java block speed factor while Bedrock ground state
     * applies.
     */
    @ModifyReturnValue(method = "getBlockSpeedFactor", at = @At("RETURN"), require = 1, allow = 1)
    private float removeJavaBlockSpeedFactor(float factor) {
        return (Object) this instanceof LocalPlayer player && BedrockGroundState.applies(player) ? 1f : factor;
    }

    @WrapOperation(
        method = "handleRelativeFrictionAndCalculateMovement",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;onClimbable()Z")
    )
    private boolean retainCollisionResolvedClimbingMotion(LivingEntity entity, Operation<Boolean> original) {
        // Reporting "not climbable" for wall climbing, or inside scaffolding, keeps this method
        // from taking its climbing branch, so the collision-resolved motion stays and the
        // afterGravity hook handles wall climbing instead.
        if (entity instanceof LocalPlayer player
            && (BedrockClimbingPhysics.applies(player) || BedrockClimbingPhysics.inScaffolding(player))) {
            return false;
        }
        return original.call(entity);
    }

    @Inject(method = "travelInAir", at = @At("RETURN"))
    private void applyNativeWallClimbingAfterGravity(Vec3 input, CallbackInfo ci) {
        // Runs at the return of travelInAir, after gravity and drag have been applied, and
        // rewrites only the vertical component, using whether the player hit a wall horizontally.
        if ((Object) this instanceof LocalPlayer player && BedrockClimbingPhysics.applies(player)) {
            final Vec3 motion = player.getDeltaMovement();
            player.setDeltaMovement(
                motion.x,
                BedrockClimbingPhysics.afterGravity(motion.y, player.horizontalCollision),
                motion.z
            );
        }
    }

    @WrapOperation(
        method = "travelInAir",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;hasChunkAt(Lnet/minecraft/core/BlockPos;)Z"),
        require = 1,
        allow = 1
    )
    private boolean travelInLoadedBedrockColumn(Level level, BlockPos pos, Operation<Boolean> original) {
        // When Java reports no chunk at the position, travel still proceeds for the local player
        // on Bedrock if a Bedrock column exists there. Section coordinates are block coordinates
        // shifted right by four, so x=35 gives 2 and x=-1 gives -1.
        return original.call(level, pos) || (
            (Object) this instanceof LocalPlayer
                && BedrockInputPermissions.isBedrockConnection()
                && BedrockTeleportTravel.hasBedrockColumn(
                    level,
                    SectionPos.blockToSectionCoord(pos.getX()),
                    SectionPos.blockToSectionCoord(pos.getZ())
                )
        );
    }

    @Inject(method = "travel", at = @At("HEAD"), cancellable = true)
    private void applyNativeTravelState(final Vec3 input, final CallbackInfo ci) {
        // A pending teleport skip, or waiting for a chunk, cancels all travel for this tick;
        // otherwise Geyser physics adjust the player before Java travel runs.
        if ((Object) this instanceof LocalPlayer player && BedrockInputPermissions.isBedrockConnection()) {
            if (((IBedrockTeleportTravel) player).viaFabricPlusBedrock$teleportTravel().skipsTravel()
                || BedrockTeleportTravel.waitsForChunk(player)) {
                ci.cancel();
                return;
            }
            BedrockGeyserPhysics.apply(player);
        }
    }

    @ModifyExpressionValue(method = "aiStep", at = @At("MIXINEXTRAS:EXPRESSION"), require = 4, allow = 4)
    @Definitions({
        @Definition(id = "abs", method = "Ljava/lang/Math;abs(D)D"),
        @Definition(id = "horizontalDistanceSqr", method = "Lnet/minecraft/world/phys/Vec3;horizontalDistanceSqr()D")
    })
    @Expression({
        "abs(?) < ?",
        "?.horizontalDistanceSqr() < ?"
    })
    private boolean deferNativeMotionCutoff(boolean belowCutoff) {
        // Matches the four small-motion tests in aiStep. Reporting "not below cutoff" while
        // flying, or while the native cutoff is in use, stops Java from zeroing tiny components: a
        // 0.002 component that Java would clear survives here, and the native cutoff in
        // afterCollision trims it instead.
        return belowCutoff && (
            !((Object) this instanceof LocalPlayer player)
                || (!BedrockFlightPhysics.applies(player) && !BedrockAirMovement.usesNativeMotionCutoff(player))
        );
    }

    /**
     * Applies to both travelInWater and travelInLava, right after the move, so the native cutoff
     * works on collision-resolved motion.
     */
    @Inject(method = {"travelInWater", "travelInLava"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;move(Lnet/minecraft/world/entity/MoverType;Lnet/minecraft/world/phys/Vec3;)V", shift = At.Shift.AFTER), require = 2, allow = 2)
    private void cutNativeLiquidMotion(CallbackInfo ci) {
        if ((Object) this instanceof LocalPlayer player && BedrockAirMovement.usesNativeMotionCutoff(player)) {
            player.setDeltaMovement(BedrockAirMovement.afterCollision(player.getDeltaMovement()));
        }
    }

    @ModifyExpressionValue(method = "aiStep", at = @At(value = "FIELD", target = "Lnet/minecraft/world/entity/LivingEntity;jumping:Z", opcode = Opcodes.GETFIELD), require = 1, allow = 1)
    private boolean clearPhysicalJumpWhileFlying(boolean jumping) {
        // While flight physics apply, aiStep reads the jumping field as false, so its ground and
        // liquid jump branches do not fire.
        return jumping && (
            !((Object) this instanceof LocalPlayer player)
                || !BedrockFlightPhysics.applies(player)
        );
    }

    /**
     * Only the first friction computation in travelInAir is wrapped; during flight the unmodified
     * base friction passes straight through.
     */
    @WrapOperation(method = "travelInAir", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;computeModifiedFriction(FF)F", ordinal = 0))
    private float retainNativeFlightBaseFriction(float friction, float modifier, Operation<Float> original) {
        if ((Object) this instanceof LocalPlayer player && BedrockFlightPhysics.applies(player)) return friction;
        return original.call(friction, modifier);
    }

    @WrapOperation(method = "travelInAir", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;handleRelativeFrictionAndCalculateMovement(Lnet/minecraft/world/phys/Vec3;F)Lnet/minecraft/world/phys/Vec3;"))
    private Vec3 captureNativeCollisionMotion(
        LivingEntity entity,
        Vec3 input,
        float friction,
        Operation<Vec3> original,
        @Share("bedrockBounceSpeed") LocalFloatRef bounceSpeed,
        @Share("bedrockBounceFallen") LocalFloatRef bounceFallen
    ) {
        // Fall speed and height are sampled before the move so that a landing bounce can be
        // measured. For example, falling at -0.5 from y=65.0 and ending at 64.7 with motion.y 0.4
        // stores a bounce speed of -0.5 and a fall of 0.3.
        final double fallSpeed = entity.getDeltaMovement().y;
        final double startY = entity.getY();
        final Vec3 motion = original.call(entity, input, friction);
        // Flight motion and friction are handed to the player's flight accessor after collision,
        // before any air adjustment.
        if (entity instanceof LocalPlayer player && BedrockFlightPhysics.applies(player)) {
            ((IBedrockFlightMotion) player).viaFabricPlusBedrock$captureFlightMotion(motion, friction);
        }
        if (entity instanceof LocalPlayer player && BedrockAirMovement.applies(player)) {
            // Landing turned downward motion into upward motion: remember the bounce for the gravity step
            if (player.verticalCollisionBelow && fallSpeed < 0.0 && motion.y > 0.0) {
                bounceSpeed.set((float) fallSpeed);
                bounceFallen.set((float) (startY - player.getY()));
            }
            // The shared bounce values start at zero, so the gravity hook only sees a negative
            // bounce speed on a tick where this branch stored one.
            return BedrockAirMovement.afterCollision(motion);
        }
        return motion;
    }

    @ModifyExpressionValue(method = "travelInAir", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;getEffectiveGravity()D"), require = 1, allow = 1)
    private double retainNativeAirGravity(double gravity, @Share("bedrockAirGravity") LocalDoubleRef retained) {
        // A descent flagged by the climbing wrap zeroes gravity once and clears the flag, so the
        // next tick falls normally.
        if (viaFabricPlusBedrock$scaffoldingDescent) {
            viaFabricPlusBedrock$scaffoldingDescent = false;
            retained.set(0.0);
            return 0.0;
        }
        // The value is stored in the shared slot because the later rounding hook in the same
        // travelInAir call reads it instead of recomputing it.
        final double effective = (Object) this instanceof LocalPlayer player && BedrockAirMovement.applies(player)
            ? BedrockAirMovement.effectiveGravity(player.getDeltaMovement().y, player.getGravity(), gravity)
            : gravity;
        retained.set(effective);
        return effective;
    }

    @ModifyExpressionValue(method = "travelInAir", at = @At("MIXINEXTRAS:EXPRESSION"), require = 1, allow = 1)
    @Definition(id = "movementY", local = @Local(type = double.class, name = "movementY"))
    @Expression("movementY - ?")
    private double roundNativeAirGravity(
        double difference,
        @Local(name = "movementY") double motionY,
        @Share("bedrockAirGravity") LocalDoubleRef gravity,
        @Share("bedrockBounceSpeed") LocalFloatRef bounceSpeed,
        @Share("bedrockBounceFallen") LocalFloatRef bounceFallen
    ) {
        // Replaces "movementY - gravity" using the gravity stored by retainNativeAirGravity
        // earlier in this call; a negative shared bounce speed switches to the bounce formula,
        // which also takes the distance fallen.
        if ((Object) this instanceof LocalPlayer player && BedrockAirMovement.applies(player)) {
            return bounceSpeed.get() < 0f
                ? BedrockAirMovement.afterBounceGravity(motionY, gravity.get(), bounceSpeed.get(), bounceFallen.get())
                : BedrockAirMovement.afterGravity(motionY, gravity.get());
        }
        return difference;
    }

    @ModifyExpressionValue(method = "travelInAir", at = @At("MIXINEXTRAS:EXPRESSION"), require = 1, allow = 1)
    @Definition(id = "movementY", local = @Local(type = double.class, name = "movementY"))
    @Expression("movementY * ?")
    private double roundNativeAirDrag(double result, @Local(name = "movementY") double motionY, @Local(name = "verticalFriction") float friction) {
        // Replaces the vertical drag product with the native rounding, which receives the
        // unmultiplied motion and the vertical friction.
        return (Object) this instanceof LocalPlayer player && BedrockAirMovement.applies(player)
            ? BedrockAirMovement.afterVerticalDrag(motionY, friction)
            : result;
    }

    @WrapOperation(method = "travelInWater", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;moveRelative(FLnet/minecraft/world/phys/Vec3;)V"))
    private void applyNativeWaterAcceleration(LivingEntity entity, float speed, Vec3 input, Operation<Void> original) {
        // Falls back to Java acceleration off Bedrock, or when no underwater speed is known for
        // this entity id.
        if (!(entity instanceof LocalPlayer player) || !BedrockInputPermissions.isBedrockConnection()) {
            original.call(entity, speed, input);
            return;
        }
        final Float underwaterSpeed = BedrockMovementEffects.underwaterSpeed(player.getId());
        if (underwaterSpeed == null) {
            original.call(entity, speed, input);
            return;
        }
        // A swim speed multiplier above 1 counts as boosted, and that flag selects the boosted
        // acceleration.
        final boolean boosted = BedrockMovementEffects.swimSpeedMultiplier(player.getId(), player.isSwimming()) > 1f;
        speed = WaterMovement.acceleration(
            underwaterSpeed,
            player.getSpeed(),
            MixinLivingEntity.depthStriderLevel(player),
            player.onGround(),
            boosted
        );
        // The original moveRelative is skipped; motion is accelerated directly with the computed
        // water speed and the player's yaw.
        player.setDeltaMovement(BedrockMoveRelative.accelerate(player.getDeltaMovement(), input, speed, player.getYRot()));
    }

    @WrapOperation(method = "travelInWater", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/phys/Vec3;multiply(DDD)Lnet/minecraft/world/phys/Vec3;"))
    private Vec3 applyNativeWaterDamping(Vec3 motion, double x, double y, double z, Operation<Vec3> original) {
        // Wraps every multiply(DDD) call in travelInWater; when the Bedrock branch runs, the Java
        // factors x, y and z are ignored.
        if (!((Object) this instanceof LocalPlayer player)
            || !BedrockInputPermissions.isBedrockConnection()
            || BedrockMovementEffects.underwaterSpeed(player.getId()) == null) {
            return original.call(motion, x, y, z);
        }
        final boolean boosted = BedrockMovementEffects.swimSpeedMultiplier(player.getId(), player.isSwimming()) > 1f;
        // Motion is narrowed to floats for the damping model, so the returned components carry
        // float precision.
        final var result = WaterMovement.damp(
            new net.draberia.viabedrock.protocol.model.Position3f((float) motion.x, (float) motion.y, (float) motion.z),
            MixinLivingEntity.depthStriderLevel(player),
            player.onGround(),
            player.isSprinting(),
            this.getWaterSlowDown(),
            boosted
        );
        return new Vec3(result.x(), result.y(), result.z());
    }

    @Unique
    private static int depthStriderLevel(LocalPlayer player) {
        // lookupOrThrow and getOrThrow throw when the registry or the depth strider entry is
        // absent; the level comes from the boots in the feet slot.
        final Holder.Reference<Enchantment> enchantment = player.level().registryAccess()
            .lookupOrThrow(Registries.ENCHANTMENT)
            .getOrThrow(Enchantments.DEPTH_STRIDER);
        return EnchantmentHelper.getItemEnchantmentLevel(enchantment, player.getItemBySlot(EquipmentSlot.FEET));
    }

    @Inject(method = "updateFallFlyingMovement", at = @At("HEAD"), cancellable = true)
    private void applyNativeGlideTravel(final Vec3 movement, final CallbackInfoReturnable<Vec3> cir) {
        // Off Bedrock, or for entities other than the local player, vanilla fall-flying runs
        // unchanged.
        if (!BedrockInputPermissions.isBedrockConnection() || !((Object) this instanceof LocalPlayer player)) return;

        // While vertical motion stays above -0.5, fall distance is held at 1.0; at -0.6 it is left
        // as vanilla tracks it.
        if (movement.y > -0.5) {
            player.fallDistance = 1.0;
        }

        // Both current and previous-tick rotations feed the glide model, together with the slow
        // falling state and any glide boost known for the entity id.
        final var nativeMotion = GlideMovement.calculate(
            new Position3f((float) movement.x, (float) movement.y, (float) movement.z),
            player.getXRot(),
            player.getYRot(),
            player.xRotO,
            player.yRotO,
            this.getEffect(MobEffects.SLOW_FALLING) != null,
            BedrockMovementEffects.hasGlideBoost(player.getId())
        );
        // Setting the return value at HEAD cancels the vanilla fall-flying computation entirely.
        cir.setReturnValue(new Vec3(nativeMotion.x(), nativeMotion.y(), nativeMotion.z()));
    }

    /**
     * Slot captured when item use starts; -1 until startUsingItem has run for the local player.
     */
    @Unique
    private int viaFabricPlusBedrock$useSlot = -1;
    /**
     * Item whose use tick was held back during movement; null when nothing is pending.
     */
    @Unique
    private ItemStack viaFabricPlusBedrock$pendingUseTick;
    /**
     * One-shot flag from the climbing wrap to the gravity hook within a single travelInAir call.
     */
    @Unique
    private boolean viaFabricPlusBedrock$scaffoldingDescent;

    @Inject(method = "startUsingItem", at = @At(value = "FIELD", target = "Lnet/minecraft/world/entity/LivingEntity;useItem:Lnet/minecraft/world/item/ItemStack;", opcode = Opcodes.PUTFIELD), require = 1, allow = 1)
    private void recordNativeUseSlot(InteractionHand hand, CallbackInfo ci) {
        if ((Object) this instanceof LocalPlayer player) {
            // Recorded at the moment startUsingItem writes useItem, combining the hand with the
            // selected hotbar slot.
            viaFabricPlusBedrock$useSlot = BedrockUsedItem.slot(hand, player.getInventory().getSelectedSlot());
        }
    }

    @WrapOperation(
        method = {"updatingUsingItem", "releaseUsingItem"},
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/item/ItemStack;isSameItem(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;)Z")
    )
    private boolean retainNativeUseIdentity(ItemStack held, ItemStack active, Operation<Boolean> original) {
        if (!((Object) this instanceof LocalPlayer player) || !BedrockInputPermissions.isBedrockConnection()) {
            return original.call(held, active);
        }
        // On Bedrock, continuing or releasing a use is decided from the stored start slot and the
        // current hand's slot instead of Java's same-item test.
        return BedrockUsedItem.continues(
            held,
            active,
            viaFabricPlusBedrock$useSlot,
            BedrockUsedItem.slot(player.getUsedItemHand(), player.getInventory().getSelectedSlot())
        );
    }

    @WrapOperation(
        method = "completeUsingItem",
        at = @At(value = "INVOKE", target = "Ljava/lang/Object;equals(Ljava/lang/Object;)Z")
    )
    private boolean retainNativeCompletionIdentity(Object active, Object held, Operation<Boolean> original) {
        // Only the equals call inside completeUsingItem is replaced, and only when both operands
        // are ItemStacks; note that held is passed first to matches.
        if (!((Object) this instanceof LocalPlayer) || !BedrockInputPermissions.isBedrockConnection()
            || !(active instanceof ItemStack activeItem)
            || !(held instanceof ItemStack heldItem)) {
            return original.call(active, held);
        }
        return BedrockUsedItem.matches(heldItem, activeItem);
    }

    // The use tick is deferred until the end of tick so that it runs after movement
    @WrapOperation(method = "updatingUsingItem", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;updateUsingItem(Lnet/minecraft/world/item/ItemStack;)V"))
    private void retainItemUseThroughMovement(LivingEntity entity, ItemStack item, Operation<Void> original) {
        // A second call in the same tick would overwrite the pending item, so at most one use tick
        // is replayed.
        if (entity instanceof LocalPlayer && BedrockInputPermissions.isBedrockConnection()) {
            viaFabricPlusBedrock$pendingUseTick = item;
        } else {
            original.call(entity, item);
        }
    }

    @Inject(method = "tick", at = @At("RETURN"))
    private void tickNativeUseAfterMovement(CallbackInfo ci) {
        // Cleared before any check so that a pending tick runs at most once and never carries into
        // the next tick.
        final ItemStack item = viaFabricPlusBedrock$pendingUseTick;
        viaFabricPlusBedrock$pendingUseTick = null;
        if (item == null || !((Object) this instanceof LocalPlayer player)) return;
        // Replays only if the player is still using that exact stack instance; switching items or
        // stopping drops the tick.
        if (player.isUsingItem() && player.getUseItem() == item) {
            this.updateUsingItem(item);
        }
    }

    @WrapOperation(method = "updateUsingItem", at = @At(value = "FIELD", target = "Lnet/minecraft/world/entity/LivingEntity;useItemRemaining:I", opcode = Opcodes.PUTFIELD))
    private void boundNativeItemUseDuration(LivingEntity entity, int remaining, Operation<Void> original) {
        // On Bedrock, a negative remaining count is stored as 0 (for example -1 becomes 0), so the
        // completion check below can match it.
        original.call(
            entity,
            entity instanceof LocalPlayer && BedrockInputPermissions.isBedrockConnection()
                ? Math.max(0, remaining)
                : remaining
        );
    }

    @Inject(method = "updateUsingItem", at = @At("RETURN"))
    private void completeNativeLocalUse(ItemStack item, CallbackInfo ci) {
        if (!((Object) this instanceof LocalPlayer player)) return;
        // Completes the use as soon as the count reaches 0, except for items used on release,
        // which finish through their release path.
        if (BedrockInputPermissions.isBedrockConnection()
            && player.getUseItemRemainingTicks() == 0
            && !item.useOnRelease()) {
            this.completeUsingItem();
        }
    }

    @Shadow
    @Nullable
    public abstract MobEffectInstance getEffect(Holder<MobEffect> effect);

    @Shadow
    protected abstract void completeUsingItem();

    @Shadow
    protected abstract float getWaterSlowDown();

    @Shadow
    protected abstract void updateUsingItem(ItemStack item);

    /**
     * Previous-tick swim amount, read by the liquid jump check.
     */
    @Shadow
    private float swimAmountO;

    /**
     * Returning false skips jumpInLiquid for the local player; whether the head is underwater is
     * tested at the eye position.
     */
    @WrapWithCondition(method = "aiStep", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;jumpInLiquid(Lnet/minecraft/tags/TagKey;)V"))
    private boolean suppressNativeLiquidJump(LivingEntity entity, TagKey<Fluid> fluid) {
        // A swimmer with the head above the surface, or one between swimming and upright, does
        // not jump in the liquid.
        return !(entity instanceof LocalPlayer player && BedrockGroundState.applies(player)
            && BedrockFluidPhysics.shouldSuppressLiquidJump(this.swimAmountO, player.isSwimming(),
                BedrockFluidPhysics.isHeadInWater(player.level(), player.getEyePosition())));
    }

    @ModifyConstant(method = "updateSwimAmount", constant = @Constant(floatValue = 0.09F), require = 2)
    private float useNativeSwimmingBlendStep(float step) {
        // Affects every living entity on a Bedrock connection, at both 0.09 occurrences: a full
        // swim blend from 0 to 1 takes 10 steps instead of 12.
        return BedrockInputPermissions.isBedrockConnection() ? 0.1F : step;
    }

    @Redirect(method = "getFluidFallingAdjustedMovement", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;isSprinting()Z"))
    private boolean changeFluidGravityCondition(LivingEntity instance) {
        // On Bedrock, swimming rather than sprinting decides the fluid falling adjustment, for
        // every living entity.
        return BedrockInputPermissions.isBedrockConnection() ? instance.isSwimming() : instance.isSprinting();
    }

    @Inject(method = "getFluidFallingAdjustedMovement", at = @At("HEAD"), cancellable = true)
    private void applyLevitationVelocity(final double baseGravity, final boolean isFalling, final Vec3 movement, final CallbackInfoReturnable<Vec3> cir) {
        final MobEffectInstance effect = this.getEffect(MobEffects.LEVITATION);
        // This applies to any living entity on Bedrock and replaces Java's result. With amplifier
        // 0 the target is 0.05, so a motion.y of -0.1 becomes -0.1 + 0.15 × 0.2 = -0.07.
        if (BedrockInputPermissions.isBedrockConnection() && effect != null) {
            // Vertical motion approaches 0.05 per levitation level by a fifth of the difference each tick
            cir.setReturnValue(new Vec3(
                movement.x,
                movement.y + (((effect.getAmplifier() + 1) * 0.05D) - movement.y) * 0.2D,
                movement.z
            ));
        }
    }

    @ModifyReturnValue(method = "maxUpStep", at = @At("RETURN"))
    private float useNativeRiddenHorseStep(float original) {
        // A horse that BedrockHorseMovement handles gets its step height from the helper; other
        // entities keep the vanilla value.
        return (Object) this instanceof AbstractHorse horse && BedrockHorseMovement.applies(horse)
            ? BedrockHorseMovement.maxUpStep(horse)
            : original;
    }

    /**
     * The first 0.003 constant in aiStep is passed through the horse helper together with this
     * entity, which may return the constant unchanged.
     */
    @ModifyExpressionValue(method = "aiStep", at = @At(value = "CONSTANT", args = "doubleValue=0.003", ordinal = 0), require = 1, allow = 1)
    private double keepNativeRiddenHorseSpeedX(double cutoff) {
        return BedrockHorseMovement.horizontalSpeedCutoff((LivingEntity) (Object) this, cutoff);
    }

    /**
     * The second 0.003 constant in aiStep gets the same treatment as the first.
     */
    @ModifyExpressionValue(method = "aiStep", at = @At(value = "CONSTANT", args = "doubleValue=0.003", ordinal = 1), require = 1, allow = 1)
    private double keepNativeRiddenHorseSpeedZ(double cutoff) {
        return BedrockHorseMovement.horizontalSpeedCutoff((LivingEntity) (Object) this, cutoff);
    }

}
