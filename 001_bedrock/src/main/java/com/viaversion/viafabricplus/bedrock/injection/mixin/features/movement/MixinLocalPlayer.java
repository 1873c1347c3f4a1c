/*
 * Adjusts the client's local player so that, on a Bedrock connection
 * (BedrockInputPermissions.isBedrockConnection), it follows Bedrock movement rules instead of
 * several Java ones: posture, sneaking and item-use input scaling, sprint stopping, flight input,
 * glide stops, scaffolding and riding jumps, and block-escape pushes. Per-tick flags are reset at
 * the head of aiStep, set while input is applied and the player travels, and read when sendChanges
 * returns, which sends a PlayerPrediction tagged with the frame from
 * BedrockMovementEffects.completeFrame. For physical replay, hooks check PhysicalReplayContext.
 * They swap in recorded item-use state, poll recorded input and skip UI side effects.
 * captureLocalPhysics registers every per-tick field with a restore callback.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.authlib.GameProfile;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockFlightMotion;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockPlayerPosture;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockRidingJump;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockTeleportTravel;
import com.viaversion.viafabricplus.bedrock.input.BedrockHorseMovement;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.input.BedrockMovementEffects;
import com.viaversion.viafabricplus.bedrock.input.BedrockPhysicalReplay;
import com.viaversion.viafabricplus.bedrock.input.BedrockPlayerModes;
import com.viaversion.viafabricplus.bedrock.input.BedrockRiderRotation;
import com.viaversion.viafabricplus.bedrock.input.BedrockVehiclePredictions;
import com.viaversion.viafabricplus.bedrock.input.PlayerPredictionPayload;
import com.viaversion.viafabricplus.bedrock.input.VehiclePredictionPayload;
import com.viaversion.viafabricplus.bedrock.movement.BedrockClimbingPhysics;
import com.viaversion.viafabricplus.bedrock.movement.BedrockDepenetration;
import com.viaversion.viafabricplus.bedrock.movement.BedrockFlightPhysics;
import com.viaversion.viafabricplus.bedrock.movement.BedrockFluidPhysics;
import com.viaversion.viafabricplus.bedrock.movement.BedrockGlideStop;
import com.viaversion.viafabricplus.bedrock.movement.BedrockPlayerPosture;
import com.viaversion.viafabricplus.bedrock.movement.BedrockSprintCollision;
import com.viaversion.viafabricplus.bedrock.movement.BedrockTeleportTravel;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalInput;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalItemUse;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalReplayContext;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalState;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalStateAccess;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.tutorial.Tutorial;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.UseEffects;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.draberia.viabedrock.api.model.PlayerPosture;
import net.draberia.viabedrock.api.model.PlayerPrediction;
import net.draberia.viabedrock.api.model.SneakingInputState;
import net.draberia.viabedrock.api.model.VehiclePrediction;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorFlags;
import net.draberia.viabedrock.protocol.model.Position3f;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LocalPlayer.class)
public abstract class MixinLocalPlayer extends AbstractClientPlayer implements IBedrockPlayerPosture, IBedrockRidingJump, IBedrockTeleportTravel, IBedrockFlightMotion, PhysicalStateAccess.Local {

    /**
     * On a Bedrock connection, synced data updates do not start local item use.
     * reconcileNativeUseFlag applies the flag at the head of the next tick instead.
     */
    @WrapWithCondition(method = "onSyncedDataUpdated", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;startUsingItem(Lnet/minecraft/world/InteractionHand;)V"))
    private boolean retainNativeLocalUseStart(final LocalPlayer player, final InteractionHand hand) {
        // Returning false skips the wrapped startUsingItem call, so the update leaves local use
        // alone on Bedrock.
        return !BedrockInputPermissions.isBedrockConnection();
    }

    @WrapWithCondition(method = "onSyncedDataUpdated", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;stopUsingItem()V"))
    private boolean retainNativeLocalUseStop(final LocalPlayer player) {
        return !BedrockInputPermissions.isBedrockConnection();
    }

    /**
     * Brings local item use into line with the synced living-entity flags. Bit 1 means "using" and
     * bit 2 means "off hand". For example, flags 3 with no use started calls
     * startUsingItem(OFF_HAND). Flags 0 with use started calls stopUsingItem. It does nothing
     * during replay, so recorded use state is not overwritten.
     */
    @Inject(method = "tick", at = @At("HEAD"))
    private void reconcileNativeUseFlag(final CallbackInfo ci) {
        if (!BedrockInputPermissions.isBedrockConnection() || PhysicalReplayContext.replaying()) {
            return;
        }
        final byte flags = this.entityData.get(DATA_LIVING_ENTITY_FLAGS);
        if ((flags & 1) != 0 && !this.startedUsingItem) {
            this.startUsingItem((flags & 2) != 0 ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        } else if ((flags & 1) == 0 && this.startedUsingItem) {
            this.stopUsingItem();
        }
    }

    /**
     * Mirrors a local start into the synced flag bits, so the next reconcileNativeUseFlag sees
     * agreement and does not undo it. It only runs if the call actually left startedUsingItem set.
     */
    @Inject(method = "startUsingItem", at = @At("RETURN"))
    private void publishNativeLocalUseStart(final InteractionHand hand, final CallbackInfo ci) {
        if (!BedrockInputPermissions.isBedrockConnection() || PhysicalReplayContext.replaying() || !this.startedUsingItem) {
            return;
        }
        this.setLivingEntityFlag(1, true);
        this.setLivingEntityFlag(2, this.usingItemHand == InteractionHand.OFF_HAND);
    }

    /**
     * Clears only the "using" bit. The hand bit keeps its last value, which is ignored while bit 1
     * is clear.
     */
    @Inject(method = "stopUsingItem", at = @At("RETURN"))
    private void publishNativeLocalUseStop(final CallbackInfo ci) {
        if (!BedrockInputPermissions.isBedrockConnection() || PhysicalReplayContext.replaying()) {
            return;
        }
        this.setLivingEntityFlag(1, false);
    }

    /**
     * Teleport-travel helper for this player. The whole tick runs inside its runTick
     * (replayOnlyPlayerPhysics), and its state is captured before any other field in
     * captureLocalPhysics.
     */
    @Unique
    private final BedrockTeleportTravel viaFabricPlusBedrock$teleportTravel = new BedrockTeleportTravel();

    @Override
    public BedrockTeleportTravel viaFabricPlusBedrock$teleportTravel() {
        return this.viaFabricPlusBedrock$teleportTravel;
    }

    /**
     * On a Bedrock connection the local player is never pushable, so entity pushing does not shift
     * it locally. Otherwise the vanilla answer is kept.
     */
    @Override
    public boolean isPushable() {
        return !BedrockInputPermissions.isBedrockConnection() && super.isPushable();
    }

    /**
     * Posture decided in updateSwimmingBeforeTravel. It sets the body height for the escape push,
     * drives isMovingSlowly, feeds the sneaking input state and is sent in every prediction.
     */
    @Unique
    private PlayerPosture viaFabricPlusBedrock$posture = PlayerPosture.STANDING;

    /**
     * Last seen state of the server's CRAWLING actor flag. The posture's crawling part is
     * overwritten only when this flips, so locally chosen crawling survives between server
     * changes.
     */
    @Unique
    private boolean viaFabricPlusBedrock$serverCrawling;

    /**
     * Advanced once per aiStep on Bedrock connections. Each advance yields the sneakingScale used
     * for that tick.
     */
    @Unique
    private final SneakingInputState viaFabricPlusBedrock$sneakingInput = new SneakingInputState();

    /**
     * Starts at 0.3F until the first advance. On Bedrock it replaces the attribute value that
     * modifyInput reads.
     */
    @Unique
    private float viaFabricPlusBedrock$sneakingScale = 0.3F;

    /**
     * Reset to 1 at every aiStep head and set while input is normalised. It is then reported in
     * the prediction.
     */
    @Unique
    private float viaFabricPlusBedrock$itemUseScale = 1.0F;

    /**
     * Counter carried between ticks through BedrockClimbingPhysics.scaffoldingJumpTicks. It
     * decides when a held jump over scaffolding is let through.
     */
    @Unique
    private int viaFabricPlusBedrock$scaffoldingJumpTicks;

    /**
     * The vanilla fields shadowed below are read or written by the hooks in this class. Most of
     * them are also captured and restored for replay.
     */
    @Shadow
    private boolean wasSprinting;

    @Shadow
    public ClientInput input;

    @Shadow
    private boolean crouching;

    @Shadow
    private int sprintTriggerTime;

    @Shadow
    private int jumpRidingTicks;

    @Shadow
    private float jumpRidingScale;

    @Shadow
    private boolean autoJumpEnabled;

    @Shadow
    private int autoJumpTime;

    @Shadow
    private boolean wasFallFlying;

    @Shadow
    private boolean startedUsingItem;

    @Shadow
    private InteractionHand usingItemHand;

    /**
     * The last flying step's motion after Bedrock's flight drag; null once taken.
     */
    @Unique
    private Vec3 viaFabricPlusBedrock$flightMotion;

    /**
     * Stores the motion after Bedrock flight drag for the given friction, replacing any value not
     * yet taken.
     */
    @Override
    public void viaFabricPlusBedrock$captureFlightMotion(final Vec3 motion, final float friction) {
        this.viaFabricPlusBedrock$flightMotion = BedrockFlightPhysics.drag((LocalPlayer) (Object) this, motion, friction);
    }

    /**
     * Returns the stored motion and clears it, so each capture is consumed at most once. Later
     * calls return null until the next capture.
     */
    @Override
    public Vec3 viaFabricPlusBedrock$takeFlightMotion() {
        final Vec3 motion = this.viaFabricPlusBedrock$flightMotion;
        this.viaFabricPlusBedrock$flightMotion = null;
        return motion;
    }

    @Override
    public PlayerPosture viaFabricPlusBedrock$posture() {
        return this.viaFabricPlusBedrock$posture;
    }

    /**
     * Records the posture reported while dead and sends a prediction right away. It only sends
     * when the connection is Bedrock, the client has loaded and the prediction channel is open. A
     * negative frame from completeFrame means no frame is complete, so nothing is sent.
     */
    @Override
    public void viaFabricPlusBedrock$reportDeadPosture(final PlayerPosture posture) {
        this.viaFabricPlusBedrock$posture = posture;
        final LocalPlayer player = (LocalPlayer) (Object) this;
        if (!BedrockInputPermissions.isBedrockConnection() || !player.connection.hasClientLoaded()
                || !ClientPlayNetworking.canSend(PlayerPredictionPayload.TYPE)) {
            return;
        }
        final long frame = BedrockMovementEffects.completeFrame();
        if (frame >= 0L) {
            viaFabricPlusBedrock$sendPrediction(player, frame);
        }
    }

    /**
     * Needed only to satisfy AbstractClientPlayer's constructor. Mixin classes are merged into
     * LocalPlayer and are never constructed themselves.
     */
    protected MixinLocalPlayer(final ClientLevel level, final GameProfile profile) {
        super(level, profile);
    }

    /**
     * Cancels Java's block escape on Bedrock connections.
     * viaFabricPlusBedrock$escapeTowardsClosestSpace takes its place and runs at the end of
     * updateSwimmingBeforeTravel.
     */
    @Inject(method = "moveTowardsClosestSpace", at = @At("HEAD"), cancellable = true)
    private void replaceJavaBlockEscape(final double x, final double z, final CallbackInfo ci) {
        if (BedrockInputPermissions.isBedrockConnection()) {
            ci.cancel();
        }
    }

    /**
     * Pushes the player horizontally out of blocks overlapping the Bedrock body. The push is added
     * to the current motion instead of moving the position directly.
     */
    @Unique
    private void viaFabricPlusBedrock$escapeTowardsClosestSpace() {
        // A player without physics, or riding something, gets no push.
        if (this.noPhysics || this.isPassenger()) {
            return;
        }
        // When the server's actor state is known and lacks PUSH_TOWARDS_CLOSEST_SPACE, nothing is
        // pushed. With no actor state at all, the push still runs.
        final var actor = BedrockActorState.state(this.getUUID());
        if (actor != null && !actor.flags().contains(ActorFlags.PUSH_TOWARDS_CLOSEST_SPACE)) {
            return;
        }

        // The body box keeps the bounding box's footprint but takes its height from the current
        // posture. The test therefore uses the Bedrock body, not Java's pose height.
        final AABB box = this.getBoundingBox();
        final AABB body = new AABB(box.minX, box.minY, box.minZ, box.maxX,
                box.minY + BedrockPlayerPosture.bodyHeight(this.viaFabricPlusBedrock$posture, BedrockPlayerPosture.sneakShape()), box.maxZ);

        final List<AABB> boxes = new ArrayList<>();
        // Flattens every block collision shape in the search area into plain boxes for
        // BedrockDepenetration.push.
        for (final VoxelShape shape : this.level().getBlockCollisions(this, BedrockDepenetration.searchArea(body))) {
            boxes.addAll(shape.toAabbs());
        }

        // The push's x is the X offset and its y is the Z offset. Each is accumulated onto the
        // existing horizontal motion, and vertical motion is left untouched.
        final Vec2 push = BedrockDepenetration.push(body, boxes);
        final Vec3 motion = this.getDeltaMovement();
        this.setDeltaMovement(
                BedrockDepenetration.accumulate(motion.x, push.x),
                motion.y,
                BedrockDepenetration.accumulate(motion.z, push.y)
        );
    }

    /**
     * After riding, applies the seat lock read from the rider's numeric metadata, passing null
     * when no actor state exists. It then applies the full lock when ROTATION_LOCKED_TO_VEHICLE is
     * set. That lock runs second, so it has the final say over rotation.
     */
    @Inject(method = "rideTick", at = @At("RETURN"))
    private void lockRotationToVehicle(final CallbackInfo ci) {
        if (!BedrockInputPermissions.isBedrockConnection() || this.getVehicle() == null) {
            return;
        }
        final var actor = BedrockActorState.state(this.getUUID());
        BedrockRiderRotation.applySeatLock(
                this,
                this.getVehicle(),
                actor == null ? null : BedrockRiderRotation.seatLock(actor.numericMetadata()),
                true
        );
        if (actor != null && actor.flags().contains(ActorFlags.ROTATION_LOCKED_TO_VEHICLE)) {
            BedrockRiderRotation.lockToVehicle(this, this.getVehicle());
        }
    }

    /**
     * On Bedrock, the normal swim update is skipped here. It only runs through the super call in
     * updateSwimmingBeforeTravel, after input has been applied.
     */
    @Override
    public void updateSwimming() {
        if (!BedrockInputPermissions.isBedrockConnection()) {
            super.updateSwimming();
        }
    }

    /**
     * Swimming state at the head of aiStep. It lets updateSwimmingBeforeTravel tell staying in a
     * swim from starting one.
     */
    @Unique
    private boolean viaFabricPlusBedrock$wasSwimming;

    /**
     * Water state at the head of aiStep. It is used for input slowing and sent in the prediction.
     */
    @Unique
    private boolean viaFabricPlusBedrock$inputInWater;

    /**
     * Set after each self-driven move by BedrockSprintCollision. It replaces horizontalCollision
     * when deciding whether run sprinting stops.
     */
    @Unique
    private boolean viaFabricPlusBedrock$sprintBlocked;

    /**
     * True only after a real ground jump on a Bedrock connection. It is reset at every aiStep
     * head.
     */
    @Unique
    private boolean viaFabricPlusBedrock$groundJump;

    /**
     * Set when this tick stopped a glide, reset at every aiStep head, and sent in the prediction.
     */
    @Unique
    private boolean viaFabricPlusBedrock$stopGliding;

    /**
     * Runs replayCorrections before the snapshots below, so they see the state it leaves. The tick
     * flags are then reset, and the sneaking state is advanced using the Swift Sneak level on the
     * leggings.
     */
    @Inject(method = "aiStep", at = @At("HEAD"))
    private void rememberPreviousSwimming(final CallbackInfo ci) {
        if (BedrockInputPermissions.isBedrockConnection()) {
            BedrockMovementEffects.replayCorrections();
        }
        this.viaFabricPlusBedrock$wasSwimming = this.isSwimming();
        this.viaFabricPlusBedrock$inputInWater = this.isInWater();
        this.viaFabricPlusBedrock$groundJump = false;
        this.viaFabricPlusBedrock$stopGliding = false;
        this.viaFabricPlusBedrock$itemUseScale = 1.0F;
        if (BedrockInputPermissions.isBedrockConnection()) {
            // getOrThrow fails if the level's enchantment registry has no Swift Sneak entry.
            final var swiftSneak = this.level().registryAccess()
                    .lookupOrThrow(Registries.ENCHANTMENT)
                    .getOrThrow(Enchantments.SWIFT_SNEAK);
            this.viaFabricPlusBedrock$sneakingScale = this.viaFabricPlusBedrock$sneakingInput.advance(
                    this.viaFabricPlusBedrock$posture,
                    EnchantmentHelper.getItemEnchantmentLevel(swiftSneak, this.getItemBySlot(EquipmentSlot.LEGS))
            );
        }
    }

    /**
     * No jump happens while climbing or inside scaffolding, and groundJump stays false. Otherwise
     * the vanilla jump runs and groundJump records it on Bedrock connections only.
     */
    @Override
    public void jumpFromGround() {
        final LocalPlayer player = (LocalPlayer) (Object) this;
        if (BedrockClimbingPhysics.applies(player) || BedrockClimbingPhysics.inScaffolding(player)) {
            return;
        }
        super.jumpFromGround();
        this.viaFabricPlusBedrock$groundJump = BedrockInputPermissions.isBedrockConnection();
    }

    /**
     * require and allow of 1 pin this to the single jump() read in applyInput.
     */
    @ModifyExpressionValue(
            method = "applyInput",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/player/Input;jump()Z"),
            require = 1,
            allow = 1
    )
    private boolean delayNativeScaffoldingJump(final boolean jump) {
        // The jump is held back while standing on scaffolding without being inside it. Each call
        // updates the counter: held presses advance it, and others go through scaffoldingJumpTicks
        // with holding false. The press passes once releasesScaffoldingJump accepts the count.
        // Unheld presses pass unchanged.
        final LocalPlayer player = (LocalPlayer) (Object) this;
        final boolean holding = jump && player.onGround()
                && BedrockClimbingPhysics.overScaffolding(player)
                && !BedrockClimbingPhysics.inScaffolding(player);
        this.viaFabricPlusBedrock$scaffoldingJumpTicks = BedrockClimbingPhysics.scaffoldingJumpTicks(
                this.viaFabricPlusBedrock$scaffoldingJumpTicks,
                holding
        );
        return jump && (!holding || BedrockClimbingPhysics.releasesScaffoldingJump(this.viaFabricPlusBedrock$scaffoldingJumpTicks));
    }

    /**
     * On Bedrock, slow movement follows the posture's rule. It uses the shift key, flying and the
     * water state captured at the aiStep head, not the current one.
     */
    @ModifyReturnValue(method = "isMovingSlowly", at = @At("RETURN"))
    private boolean usePreviousNativePostureForInput(final boolean movingSlowly) {
        return BedrockInputPermissions.isBedrockConnection()
                ? this.viaFabricPlusBedrock$posture.slowsMovementInput(
                this.input.keyPresses.shift(),
                this.getAbilities().flying,
                this.viaFabricPlusBedrock$inputInWater
        )
                : movingSlowly;
    }

    /**
     * Returns sneakingScale instead of the attribute value on Bedrock connections. The value was
     * computed by the sneaking input state at the aiStep head.
     */
    @ModifyExpressionValue(
            method = "modifyInput",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;getAttributeValue(Lnet/minecraft/core/Holder;)D")
    )
    private double useNativeSneakingScale(final double javaScale) {
        if (!BedrockInputPermissions.isBedrockConnection()) {
            return javaScale;
        }
        return this.viaFabricPlusBedrock$sneakingScale;
    }

    /**
     * On Bedrock the item-use slowdown is forced to 1 here. The real factor is applied once in
     * retainNativeNormalizedInput, which keeps it from being applied twice.
     */
    @ModifyReturnValue(method = "itemUseSpeedMultiplier", at = @At("RETURN"))
    private float applyItemUseAfterNativePosture(final float javaScale) {
        return BedrockInputPermissions.isBedrockConnection() ? 1.0F : javaScale;
    }

    /**
     * On Bedrock, Java's square-movement adjustment is never called. The raw input vector is only
     * scaled by the item-use factor.
     */
    @WrapOperation(
            method = "modifyInput",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/player/LocalPlayer;modifyInputSpeedForSquareMovement(Lnet/minecraft/world/phys/Vec2;)Lnet/minecraft/world/phys/Vec2;"
            )
    )
    private Vec2 retainNativeNormalizedInput(final Vec2 input, final Operation<Vec2> original) {
        if (!BedrockInputPermissions.isBedrockConnection()) {
            return original.call(input);
        }
        // A consumable that is not used on release and has no ticks left counts as expired and
        // does not slow input.
        final ItemStack item = this.getUseItem();
        final boolean expiredConsumable = item.has(DataComponents.CONSUMABLE)
                && !item.useOnRelease()
                && this.getUseItemRemainingTicks() <= 0;
        // The slowdown applies only while using an item, not riding, and not expired. For example,
        // a speedMultiplier of 0.2 turns input (1, 0) into (0.2, 0). Any other case scales by 1
        // and leaves the input unchanged.
        this.viaFabricPlusBedrock$itemUseScale = this.isUsingItem() && !this.isPassenger() && !expiredConsumable
                ? item.getOrDefault(DataComponents.USE_EFFECTS, UseEffects.DEFAULT).speedMultiplier()
                : 1.0F;
        return input.scale(this.viaFabricPlusBedrock$itemUseScale);
    }

    /**
     * On Bedrock, forward impulse is reported as held, so losing forward input alone never stops a
     * swim sprint.
     */
    @ModifyExpressionValue(
            method = "shouldStopSwimSprinting",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/ClientInput;hasForwardImpulse()Z")
    )
    private boolean retainSprintUntilSwimmingStops(final boolean forward) {
        return forward || BedrockInputPermissions.isBedrockConnection();
    }

    /**
     * Settles posture after input is applied and before travel. It decides swimming, merges the
     * server's crawl flag, advances the posture, writes swimming and sneaking back to the entity,
     * and finally runs the escape push with the new body height.
     */
    @Inject(method = "applyInput", at = @At("RETURN"))
    private void updateSwimmingBeforeTravel(final CallbackInfo ci) {
        if (BedrockInputPermissions.isBedrockConnection()) {
            final PlayerPosture.Space space = BedrockPlayerPosture.space(this);
            // A player who was swimming stays swimming while there is no room to stand. Otherwise
            // the vanilla swim update decides.
            if (this.viaFabricPlusBedrock$wasSwimming && !space.standing()) {
                this.setSwimming(true);
            } else {
                super.updateSwimming();
            }
            final boolean breathingInAir = this.level().getBlockState(BlockPos.containing(this.getEyePosition())).isAir();
            // Without forward input the swim always ends.
            if (!this.input.hasForwardImpulse()) {
                this.setSwimming(false);
            } else if (this.viaFabricPlusBedrock$wasSwimming && breathingInAir && !BedrockFluidPhysics.canRemainSwimmingAtSurface(this.getLookAngle()) && space.standing()) {
                this.setSwimming(false);
            } else if (!this.viaFabricPlusBedrock$wasSwimming && this.isSwimming()) {
                final boolean airAboveBodyCenter = this.level().getBlockState(BedrockFluidPhysics.aboveBodyCenter(this.getBoundingBox())).isAir();
                if (!BedrockFluidPhysics.canStartSwimming(this.getLookAngle().y, breathingInAir, airAboveBodyCenter)) {
                    this.setSwimming(false);
                }
            }
            final var actor = BedrockActorState.state(this.getUUID());
            // Only a change in the server's CRAWLING flag toggles serverCrawling and copies it
            // into the posture.
            if (actor != null && actor.flags().contains(ActorFlags.CRAWLING) != this.viaFabricPlusBedrock$serverCrawling) {
                this.viaFabricPlusBedrock$serverCrawling = !this.viaFabricPlusBedrock$serverCrawling;
                this.viaFabricPlusBedrock$posture = new PlayerPosture(
                        this.viaFabricPlusBedrock$posture.swimming(),
                        this.viaFabricPlusBedrock$serverCrawling,
                        this.viaFabricPlusBedrock$posture.sneaking()
                );
            }
            // The next posture takes the current swim state, the space around the body and the
            // input. The fourth argument of Input is the squared input length: xxa 1 and zza 1
            // give 2.
            this.viaFabricPlusBedrock$posture = new PlayerPosture(this.isSwimming(), this.viaFabricPlusBedrock$posture.crawling(),
                    this.viaFabricPlusBedrock$posture.sneaking())
                    .next(
                            space,
                            new PlayerPosture.Input(
                                    this.input.keyPresses.shift(),
                                    this.getAbilities().flying,
                                    this.isPassenger() || this.isSpectator() || this.isFallFlying() || this.isAutoSpinAttack(),
                                    this.isInWater(),
                                    this.xxa * this.xxa + this.zza * this.zza,
                                    true
                            )
                    );
            this.setSwimming(this.viaFabricPlusBedrock$posture.swimming());
            this.setShiftKeyDown(this.viaFabricPlusBedrock$posture.sneaking());
            this.viaFabricPlusBedrock$escapeTowardsClosestSpace();
        }
    }

    /**
     * Every setDeltaMovement call in aiStep is skipped while BedrockFlightPhysics applies.
     * applyNativeFlightInput sets vertical flight motion instead.
     */
    @WrapWithCondition(
            method = "aiStep",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;setDeltaMovement(Lnet/minecraft/world/phys/Vec3;)V")
    )
    private boolean replaceJavaVerticalFlightInput(final LocalPlayer player, final Vec3 motion) {
        return !BedrockFlightPhysics.applies(player);
    }

    /**
     * On Bedrock, a game mode change leaves the player's motion as it is.
     */
    @WrapWithCondition(
            method = "onGameModeChanged",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;setDeltaMovement(Lnet/minecraft/world/phys/Vec3;)V")
    )
    private boolean resetMotionOnlyForJavaGameModes(final LocalPlayer player, final Vec3 motion) {
        return !BedrockInputPermissions.isBedrockConnection();
    }

    /**
     * Runs just before the inherited aiStep. It applies Bedrock flight input, and stops a glide on
     * Bedrock once the player is in water or on the ground.
     */
    @Inject(
            method = "aiStep",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/AbstractClientPlayer;aiStep()V")
    )
    private void applyNativeFlightInput(final CallbackInfo ci) {
        BedrockFlightPhysics.applyInput((LocalPlayer) (Object) this);
        if (BedrockInputPermissions.isBedrockConnection()
                && this.isFallFlying()
                && (this.isInWater() || this.onGround())) {
            this.viaFabricPlusBedrock$stopGlidingBeforeTravel();
        }
    }

    /**
     * On Bedrock while already gliding, a jump press may stop the glide, depending on the
     * fall-flying tick count. It always reports that no glide was started. In every other case the
     * vanilla attempt runs.
     */
    @WrapOperation(
            method = "aiStep",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;tryToStartFallFlying()Z")
    )
    private boolean stopNativeGlideOnJumpPress(final LocalPlayer player, final Operation<Boolean> original) {
        if (!BedrockInputPermissions.isBedrockConnection() || !player.isFallFlying()) {
            return original.call(player);
        }
        if (BedrockGlideStop.stopsOnJumpPress(player.getFallFlyingTicks())) {
            this.viaFabricPlusBedrock$stopGlidingBeforeTravel();
        }
        return false;
    }

    /**
     * Stops the glide and flags it so the next prediction carries the stop.
     */
    @Unique
    private void viaFabricPlusBedrock$stopGlidingBeforeTravel() {
        this.stopFallFlying();
        this.viaFabricPlusBedrock$stopGliding = true;
    }

    /**
     * After vanilla sends its packets, completes the frame and synchronises the corrected
     * position. The synchronisation runs even when no prediction is sent. A vehicle prediction
     * follows only when one is captured for the same frame.
     */
    @Inject(method = "sendChanges", at = @At("RETURN"))
    private void sendBedrockPrediction(final CallbackInfo ci) {
        final LocalPlayer player = (LocalPlayer) (Object) this;
        if (!BedrockInputPermissions.isBedrockConnection() || !player.connection.hasClientLoaded()) {
            return;
        }
        final long frame = BedrockMovementEffects.completeFrame();
        BedrockPhysicalReplay.synchronizeCorrectedPosition(player);
        if (frame < 0L || !ClientPlayNetworking.canSend(PlayerPredictionPayload.TYPE)) {
            return;
        }
        viaFabricPlusBedrock$sendPrediction(player, frame);
        final VehiclePrediction vehicle = BedrockVehiclePredictions.capture(player, frame);
        if (vehicle != null) {
            ClientPlayNetworking.send(new VehiclePredictionPayload(vehicle));
        }
    }

    /**
     * Position and motion are narrowed to float for Position3f. The flags sent are the ones
     * gathered since the last aiStep head.
     */
    @Unique
    private void viaFabricPlusBedrock$sendPrediction(final LocalPlayer player, final long frame) {
        final Vec3 motion = player.getDeltaMovement();
        ClientPlayNetworking.send(new PlayerPredictionPayload(new PlayerPrediction(
                frame,
                new Position3f(
                        (float) player.getX(),
                        (float) player.getY(),
                        (float) player.getZ()
                ),
                new Position3f(
                        (float) motion.x,
                        (float) motion.y,
                        (float) motion.z
                ),
                this.viaFabricPlusBedrock$posture,
                player.horizontalCollision,
                player.verticalCollision,
                this.viaFabricPlusBedrock$groundJump,
                this.viaFabricPlusBedrock$inputInWater,
                this.viaFabricPlusBedrock$itemUseScale,
                this.viaFabricPlusBedrock$serverCrawling,
                this.viaFabricPlusBedrock$stopGliding
        )));
    }

    @Shadow
    protected abstract boolean isSprintingPossible(boolean enoughFood);

    /**
     * On Bedrock the shallow-water argument is always true for both sprint checks. Water then
     * never blocks starting or keeping a run sprint through this check.
     */
    @Redirect(
            method = {"shouldStopRunSprinting", "canStartSprinting"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;isSprintingPossible(Z)Z")
    )
    private boolean allowNonSwimWaterSprinting(final LocalPlayer instance, final boolean allowedInShallowWater) {
        return this.isSprintingPossible(allowedInShallowWater || BedrockInputPermissions.isBedrockConnection());
    }

    /**
     * On Bedrock the wall check uses sprintBlocked from the last self-driven move, not Java's
     * horizontalCollision.
     */
    @ModifyExpressionValue(
            method = "shouldStopRunSprinting",
            at = @At(value = "FIELD", target = "Lnet/minecraft/client/player/LocalPlayer;horizontalCollision:Z")
    )
    private boolean stopSprintWhenTheWallHoldsTheMove(final boolean horizontalCollision) {
        return BedrockInputPermissions.isBedrockConnection() ? this.viaFabricPlusBedrock$sprintBlocked : horizontalCollision;
    }

    /**
     * Java's minor collision never stops a sprint on Bedrock.
     */
    @ModifyExpressionValue(
            method = "shouldStopRunSprinting",
            at = @At(value = "FIELD", target = "Lnet/minecraft/client/player/LocalPlayer;minorHorizontalCollision:Z")
    )
    private boolean ignoreJavaMinorCollision(final boolean minorHorizontalCollision) {
        return !BedrockInputPermissions.isBedrockConnection() && minorHorizontalCollision;
    }

    /**
     * When a sprint stop is decided while wasSprinting is false, outside replay and with the
     * client loaded, the server receives START_SPRINTING followed by STOP_SPRINTING. The stop
     * result itself is unchanged.
     */
    @ModifyReturnValue(method = "shouldStopRunSprinting", at = @At("RETURN"))
    private boolean reportSprintRestartedAndStopped(final boolean stop) {
        final LocalPlayer player = (LocalPlayer) (Object) this;
        if (stop && !this.wasSprinting && BedrockInputPermissions.isBedrockConnection()
                && !PhysicalReplayContext.replaying() && player.connection.hasClientLoaded()) {
            player.connection.send(new ServerboundPlayerCommandPacket(player, ServerboundPlayerCommandPacket.Action.START_SPRINTING));
            player.connection.send(new ServerboundPlayerCommandPacket(player, ServerboundPlayerCommandPacket.Action.STOP_SPRINTING));
        }
        return stop;
    }

    /**
     * Runs the move through BedrockPhysicalReplay.motion. For self-driven moves it then compares
     * the requested horizontal motion with the actual X/Z displacement to set sprintBlocked.
     */
    @WrapMethod(method = "move")
    private void retainCompleteLocalWorldMovement(
            final MoverType type,
            final Vec3 motion,
            final Operation<Void> original
    ) {
        final double x = this.getX();
        final double z = this.getZ();
        BedrockPhysicalReplay.motion((LocalPlayer) (Object) this, () -> original.call(type, motion));
        if (type == MoverType.SELF) {
            this.viaFabricPlusBedrock$sprintBlocked = BedrockSprintCollision.blocksSprint(motion.x, motion.z, this.getX() - x, this.getZ() - z);
        }
    }

    /**
     * During replay, swaps item-use fields and the low two flag bits to their recorded values for
     * one aiStep. The finally block restores them even if the step throws. The mask keeps the
     * other bits: current 0b1001 with recorded 0b10 becomes 0b1010. When recording, the same state
     * and food eligibility are saved before the step.
     */
    @WrapMethod(method = "aiStep")
    private void useRecordedItemMovementState(final Operation<Void> original) {
        if (PhysicalReplayContext.replaying()) {
            final PhysicalItemUse historical = PhysicalReplayContext.itemUse((LocalPlayer) (Object) this);
            final boolean active = this.startedUsingItem;
            final InteractionHand hand = this.usingItemHand;
            final int remaining = this.useItemRemaining;
            final ItemStack item = this.useItem;
            final byte flags = (byte) (this.entityData.get(DATA_LIVING_ENTITY_FLAGS) & 3);
            this.startedUsingItem = historical.active();
            this.usingItemHand = historical.hand();
            this.useItemRemaining = historical.remaining();
            this.useItem = historical.item();
            this.entityData.set(DATA_LIVING_ENTITY_FLAGS, (byte) (this.entityData.get(DATA_LIVING_ENTITY_FLAGS) & ~3 | historical.flags()));
            try {
                original.call();
            } finally {
                this.startedUsingItem = active;
                this.usingItemHand = hand;
                this.useItemRemaining = remaining;
                this.useItem = item;
                this.entityData.set(DATA_LIVING_ENTITY_FLAGS, (byte) (this.entityData.get(DATA_LIVING_ENTITY_FLAGS) & ~3 | flags));
            }
            return;
        }
        if (PhysicalReplayContext.recording()) {
            PhysicalReplayContext.recordItemUse((LocalPlayer) (Object) this, new PhysicalItemUse(
                    this.startedUsingItem,
                    this.usingItemHand,
                    this.useItemRemaining,
                    (byte) (this.entityData.get(DATA_LIVING_ENTITY_FLAGS) & 3),
                    this.useItem
            ));
            PhysicalReplayContext.recordFoodEligibility(this.getFoodData());
        }
        original.call();
    }

    /**
     * The whole tick runs inside teleport travel. During replay only replayPlayerTick runs in
     * place of the vanilla tick.
     */
    @WrapMethod(method = "tick")
    private void replayOnlyPlayerPhysics(final Operation<Void> original) {
        this.viaFabricPlusBedrock$teleportTravel.runTick(() -> {
            if (PhysicalReplayContext.replaying()) {
                ((PhysicalStateAccess.Player) this).replayPlayerTick();
            } else {
                original.call();
            }
        });
    }

    /**
     * During replay the inherited aiStep is replaced by replayPlayerAiStep.
     */
    @WrapOperation(
            method = "aiStep",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/AbstractClientPlayer;aiStep()V")
    )
    private void retainPhysicalAiWithoutInventoryOrPickup(final AbstractClientPlayer player, final Operation<Void> original) {
        if (PhysicalReplayContext.replaying()) {
            ((PhysicalStateAccess.Player) player).replayPlayerAiStep();
        } else {
            original.call(player);
        }
    }

    /**
     * Input polling goes through PhysicalReplayContext.poll, which is given the vanilla tick as a
     * callback.
     */
    @WrapOperation(
            method = "aiStep",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/ClientInput;tick()V")
    )
    private void pollRecordedPhysicalInput(final ClientInput input, final Operation<Void> original) {
        PhysicalReplayContext.poll(input, () -> original.call(input));
    }

    /**
     * Skips the third jumpRidingTicks write in aiStep when the vehicle charges from its cooldown.
     * require and allow pin exactly one match.
     */
    @WrapWithCondition(
            method = "aiStep",
            at = @At(value = "FIELD", opcode = Opcodes.PUTFIELD, target = "Lnet/minecraft/client/player/LocalPlayer;jumpRidingTicks:I", ordinal = 2),
            require = 1,
            allow = 1
    )
    private boolean keepNativeRidingJumpTicksOnPress(final LocalPlayer player, final int ticks) {
        return !BedrockHorseMovement.chargesFromCooldown(player.getVehicle());
    }

    /**
     * Skips the second jumpRidingScale write in aiStep under the same cooldown condition.
     */
    @WrapWithCondition(
            method = "aiStep",
            at = @At(value = "FIELD", opcode = Opcodes.PUTFIELD, target = "Lnet/minecraft/client/player/LocalPlayer;jumpRidingScale:F", ordinal = 1),
            require = 1,
            allow = 1
    )
    private boolean keepNativeRidingJumpScaleOnPress(final LocalPlayer player, final float scale) {
        return !BedrockHorseMovement.chargesFromCooldown(player.getVehicle());
    }

    /**
     * True from viaFabricPlusBedrock$stepRidingJumpBeforeVehicle until aiStep returns. While set,
     * aiStep's own riding-jump handling is bypassed.
     */
    @Unique
    private boolean viaFabricPlusBedrock$ridingJumpStepped;

    /**
     * Jump state passed in by the early step. aiStep reads it in place of the live key.
     */
    @Unique
    private boolean viaFabricPlusBedrock$wasJumping;

    @Shadow
    protected abstract void sendRidingJump();

    @Shadow
    public abstract PlayerRideableJumping jumpableVehicle();

    /**
     * Steps the riding jump before the vehicle moves. Without a jumpable vehicle, or while it
     * cools down, the scale is zeroed and nothing else changes. On release, the vehicle jumps only
     * for non-negative power, but sendRidingJump is called either way.
     */
    @Override
    public void viaFabricPlusBedrock$stepRidingJumpBeforeVehicle(final boolean wasJumping) {
        this.viaFabricPlusBedrock$ridingJumpStepped = true;
        this.viaFabricPlusBedrock$wasJumping = wasJumping;
        final PlayerRideableJumping vehicle = this.jumpableVehicle();
        if (vehicle == null || vehicle.getJumpCooldown() != 0) {
            this.jumpRidingScale = 0.0F;
            return;
        }
        final BedrockHorseMovement.RidingJump jump = BedrockHorseMovement.stepRidingJump(
                this.jumpRidingTicks,
                this.jumpRidingScale,
                wasJumping,
                this.input.keyPresses.jump()
        );
        this.jumpRidingTicks = jump.ticks();
        this.jumpRidingScale = jump.scale();
        if (jump.released()) {
            if (jump.power() >= 0) {
                vehicle.onPlayerJump(jump.power());
            }
            this.sendRidingJump();
        }
    }

    /**
     * After an early step, the first jump() read in aiStep returns the state recorded before the
     * vehicle's poll.
     */
    @ModifyExpressionValue(
            method = "aiStep",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/player/Input;jump()Z", ordinal = 0),
            require = 1,
            allow = 1
    )
    private boolean keepJumpStateFromBeforeTheVehiclePoll(final boolean jumping) {
        return this.viaFabricPlusBedrock$ridingJumpStepped ? this.viaFabricPlusBedrock$wasJumping : jumping;
    }

    /**
     * After an early step, the second jumpableVehicle lookup returns null, so aiStep does not step
     * the jump a second time.
     */
    @WrapOperation(
            method = "aiStep",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;jumpableVehicle()Lnet/minecraft/world/entity/PlayerRideableJumping;", ordinal = 1),
            require = 1,
            allow = 1
    )
    private PlayerRideableJumping skipRidingJumpAlreadyStepped(final LocalPlayer player, final Operation<PlayerRideableJumping> original) {
        return this.viaFabricPlusBedrock$ridingJumpStepped ? null : original.call(player);
    }

    /**
     * After an early step, the fifth jumpRidingScale write in aiStep is skipped, keeping the
     * stepped scale.
     */
    @WrapWithCondition(
            method = "aiStep",
            at = @At(value = "FIELD", opcode = Opcodes.PUTFIELD, target = "Lnet/minecraft/client/player/LocalPlayer;jumpRidingScale:F", ordinal = 4),
            require = 1,
            allow = 1
    )
    private boolean keepSteppedRidingJumpScale(final LocalPlayer player, final float scale) {
        return !this.viaFabricPlusBedrock$ridingJumpStepped;
    }

    /**
     * Clears the early-step marker at each normal aiStep return, so the next tick starts
     * unstepped.
     */
    @Inject(method = "aiStep", at = @At("RETURN"))
    private void finishSteppedRidingJump(final CallbackInfo ci) {
        this.viaFabricPlusBedrock$ridingJumpStepped = false;
    }

    /**
     * A negative-power jump is dropped when the vehicle charges from its cooldown. Non-negative
     * power always reaches the vehicle.
     */
    @WrapWithCondition(
            method = "aiStep",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/PlayerRideableJumping;onPlayerJump(I)V"),
            require = 1,
            allow = 1
    )
    private boolean skipNativeRidingJumpDuringCooldown(final PlayerRideableJumping vehicle, final int power) {
        return power >= 0 || !BedrockHorseMovement.chargesFromCooldown(this.getVehicle());
    }

    /**
     * Portal screen effects are skipped during replay.
     */
    @WrapWithCondition(
            method = "aiStep",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;handlePortalTransitionEffect(Z)V")
    )
    private boolean avoidReplayingPortalUi(final LocalPlayer player, final boolean active) {
        return !PhysicalReplayContext.replaying();
    }

    /**
     * During replay the portal cooldown does not tick, so it advances only in the live step.
     */
    @WrapWithCondition(
            method = "aiStep",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;processPortalCooldown()V")
    )
    private boolean retainSinglePortalCooldownTick(final LocalPlayer player) {
        return !PhysicalReplayContext.replaying();
    }

    /**
     * The spinning screen effect is skipped during replay.
     */
    @WrapWithCondition(
            method = "aiStep",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;tickSpinningEffect()V")
    )
    private boolean avoidReplayingScreenRotation(final LocalPlayer player) {
        return !PhysicalReplayContext.replaying();
    }

    /**
     * Tutorial input is skipped during replay.
     */
    @WrapWithCondition(
            method = "aiStep",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/tutorial/Tutorial;onInput(Lnet/minecraft/client/player/ClientInput;)V")
    )
    private boolean avoidReplayingTutorialInput(final Tutorial tutorial, final ClientInput input) {
        return !PhysicalReplayContext.replaying();
    }

    /**
     * During replay, camera control is true only when the recorded camera for the current camera
     * entity is this player.
     */
    @ModifyReturnValue(method = "isControlledCamera", at = @At("RETURN"))
    private boolean useHistoricalCameraOwnership(final boolean original) {
        return PhysicalReplayContext.replaying()
                ? PhysicalReplayContext.camera(Minecraft.getInstance().getCameraEntity()) == (Object) this
                : original;
    }

    /**
     * Keys for the values registered in captureLocalPhysics, one per capture call. A new field
     * needs both a constant and a capture line.
     */
    private enum PhysicsField {
        PERMISSIONS, GAME_MODE, INPUT, POSTURE, SERVER_CRAWLING, WAS_SWIMMING, INPUT_IN_WATER, GROUND_JUMP, STOP_GLIDING,
        SNEAKING_INPUT, SNEAKING_SCALE, ITEM_USE_SCALE, CROUCHING, SPRINT_TRIGGER_TIME, SPRINT_BLOCKED,
        JUMP_RIDING_TICKS, JUMP_RIDING_SCALE, AUTO_JUMP_ENABLED, AUTO_JUMP_TIME, WAS_FALL_FLYING,
        SCAFFOLDING_JUMP_TICKS, FLIGHT_MOTION
    }

    /**
     * Registers each value with the callback that puts it back. Teleport travel and player modes
     * register their own values, and permissions and game mode restore through
     * PhysicalReplayContext.
     */
    @Override
    public void captureLocalPhysics(final PhysicalState.Builder state) {
        this.viaFabricPlusBedrock$teleportTravel.capture(state);
        state.capture(PhysicsField.PERMISSIONS, BedrockInputPermissions.current(), PhysicalReplayContext::restorePermissions);
        BedrockPlayerModes.capture((LocalPlayer) (Object) this, state);
        BedrockPlayerModes.captureAbility((LocalPlayer) (Object) this, state, PhysicsField.GAME_MODE,
                Minecraft.getInstance().gameMode.getPlayerMode(), PhysicalReplayContext::restoreGameMode);
        state.capture(PhysicsField.INPUT, PhysicalInput.capture(this.input), value -> value.restore(this.input));
        state.capture(PhysicsField.POSTURE, this.viaFabricPlusBedrock$posture, value -> this.viaFabricPlusBedrock$posture = value);
        state.capture(PhysicsField.SERVER_CRAWLING, this.viaFabricPlusBedrock$serverCrawling, value -> this.viaFabricPlusBedrock$serverCrawling = value);
        state.capture(PhysicsField.WAS_SWIMMING, this.viaFabricPlusBedrock$wasSwimming, value -> this.viaFabricPlusBedrock$wasSwimming = value);
        state.capture(PhysicsField.INPUT_IN_WATER, this.viaFabricPlusBedrock$inputInWater, value -> this.viaFabricPlusBedrock$inputInWater = value);
        state.capture(PhysicsField.GROUND_JUMP, this.viaFabricPlusBedrock$groundJump, value -> this.viaFabricPlusBedrock$groundJump = value);
        state.capture(PhysicsField.STOP_GLIDING, this.viaFabricPlusBedrock$stopGliding, value -> this.viaFabricPlusBedrock$stopGliding = value);
        // The sneaking state is a mutable final object, so it is saved as a snapshot and restored
        // in place.
        state.capture(PhysicsField.SNEAKING_INPUT, this.viaFabricPlusBedrock$sneakingInput.snapshot(), this.viaFabricPlusBedrock$sneakingInput::restore);
        state.capture(PhysicsField.SNEAKING_SCALE, this.viaFabricPlusBedrock$sneakingScale, value -> this.viaFabricPlusBedrock$sneakingScale = value);
        state.capture(PhysicsField.ITEM_USE_SCALE, this.viaFabricPlusBedrock$itemUseScale, value -> this.viaFabricPlusBedrock$itemUseScale = value);
        state.capture(PhysicsField.CROUCHING, this.crouching, value -> this.crouching = value);
        state.capture(PhysicsField.SPRINT_TRIGGER_TIME, this.sprintTriggerTime, value -> this.sprintTriggerTime = value);
        state.capture(PhysicsField.SPRINT_BLOCKED, this.viaFabricPlusBedrock$sprintBlocked, value -> this.viaFabricPlusBedrock$sprintBlocked = value);
        state.capture(PhysicsField.JUMP_RIDING_TICKS, this.jumpRidingTicks, value -> this.jumpRidingTicks = value);
        state.capture(PhysicsField.JUMP_RIDING_SCALE, this.jumpRidingScale, value -> this.jumpRidingScale = value);
        state.capture(PhysicsField.AUTO_JUMP_ENABLED, this.autoJumpEnabled, value -> this.autoJumpEnabled = value);
        state.capture(PhysicsField.AUTO_JUMP_TIME, this.autoJumpTime, value -> this.autoJumpTime = value);
        state.capture(PhysicsField.WAS_FALL_FLYING, this.wasFallFlying, value -> this.wasFallFlying = value);
        state.capture(PhysicsField.SCAFFOLDING_JUMP_TICKS, this.viaFabricPlusBedrock$scaffoldingJumpTicks,
                value -> this.viaFabricPlusBedrock$scaffoldingJumpTicks = value);
        // The flight motion may be null when already taken, and it is captured and restored as
        // null.
        state.capture(PhysicsField.FLIGHT_MOTION, this.viaFabricPlusBedrock$flightMotion, value -> this.viaFabricPlusBedrock$flightMotion = value);
    }

}
