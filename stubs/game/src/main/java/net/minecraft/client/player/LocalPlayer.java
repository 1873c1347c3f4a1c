// Stand-in for the game's client class LocalPlayer (plain).
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    protected final Minecraft minecraft;
    public ClientInput input = new ClientInput();
    private boolean wasSprinting;
    private boolean crouching;
    private int sprintTriggerTime;
    private int jumpRidingTicks;
    private float jumpRidingScale;
    private boolean autoJumpEnabled = true;
    private int autoJumpTime;
    private boolean wasFallFlying;
    private boolean startedUsingItem;
    private @Nullable InteractionHand usingItemHand;
    public float xBob;
    public float yBob;
    public float xBobO;
    public float yBobO;

    public LocalPlayer(final Minecraft minecraft, final ClientLevel level, final ClientPacketListener connection) {
        super(level, connection.getLocalGameProfile());
        this.minecraft = minecraft;
        this.connection = connection;
    }

    @Override
    public void tick() {
        super.tick();
        this.sendChanges();
    }

    /**
     * Empty here; the game sends movement, sprint and sneak updates to the server.
     */
    private void sendChanges() {
    }

    /**
     * Empty here; the game asks the server to respawn the player.
     */
    public void respawn() {
    }

    public void hurtTo(final float health) {
    }

    @Override
    public void startUsingItem(final InteractionHand hand) {
        super.startUsingItem(hand);
        this.startedUsingItem = true;
        this.usingItemHand = hand;
    }

    @Override
    public void stopUsingItem() {
        super.stopUsingItem();
        this.startedUsingItem = false;
    }

    public void onSyncedDataUpdated(final EntityDataAccessor<?> accessor) {
    }

    private void moveTowardsClosestSpace(final double x, final double z) {
    }

    public void rideTick() {
    }

    @Override
    public void aiStep() {
        this.handlePortalTransitionEffect(false);
        this.processPortalCooldown();
        this.input.tick();
        this.minecraft.getTutorial().onInput(this.input);
        this.applyInput();
        if (this.input.keyPresses.jump() && !this.wasFallFlying) this.wasFallFlying = this.tryToStartFallFlying();
        if (this.getAbilities().flying) {
            final int vertical = (this.input.keyPresses.shift() ? -1 : 0) + (this.input.keyPresses.jump() ? 1 : 0);
            if (vertical != 0) this.setDeltaMovement(this.getDeltaMovement().add(0.0, vertical * this.getAbilities().getFlyingSpeed() * 3.0F, 0.0));
        }
        super.aiStep();
        this.tickSpinningEffect();
    }

    private void applyInput() {
        this.modifyInput(this.modifyInputSpeedForSquareMovement(this.input.getMoveVector()));
    }

    /**
     * Sneaking and item use exclude each other here; the game scales by 0.98, then by both
     * factors, then applies the square-movement step.
     */
    private Vec2 modifyInput(final Vec2 input) {
        if (this.isMovingSlowly()) return input.scale((float) this.getAttributeValue(Attributes.SNEAKING_SPEED));
        return input.scale(this.itemUseSpeedMultiplier());
    }

    private float itemUseSpeedMultiplier() {
        return this.startedUsingItem ? 0.2F : 1.0F;
    }

    private static Vec2 modifyInputSpeedForSquareMovement(final Vec2 input) {
        final float length = input.length();
        if (length <= 0.0F) return input;
        final Vec2 normalized = input.scale(1.0F / length);
        final float distance = Math.max(Math.abs(normalized.x), Math.abs(normalized.y));
        return input.scale(Math.min(length / distance, 1.0F));
    }

    /**
     * Only the crouching flag counts here; the game also counts visual crawling.
     */
    public boolean isMovingSlowly() {
        return this.crouching;
    }

    private boolean shouldStopSwimSprinting() {
        return !this.input.hasForwardImpulse();
    }

    private boolean shouldStopRunSprinting() {
        return this.horizontalCollision && !this.minorHorizontalCollision || !this.isSprintingPossible(false);
    }

    private boolean canStartSprinting() {
        return !this.wasSprinting && this.isSprintingPossible(true);
    }

    /**
     * Only item use blocks sprinting here and the water flag is ignored; the game also checks
     * blindness and food, among others.
     */
    protected boolean isSprintingPossible(final boolean allowedInShallowWater) {
        return !this.isUsingItem();
    }

    public void onGameModeChanged(final GameType gameType) {
        if (gameType == GameType.SPECTATOR) this.setDeltaMovement(this.getDeltaMovement().multiply(1.0, 0.0, 1.0));
    }

    /**
     * Always false here; the game checks for an elytra and asks the server.
     */
    private boolean tryToStartFallFlying() {
        return false;
    }

    @Override
    public void move(final MoverType type, final Vec3 motion) {
        super.move(type, motion);
    }

    protected void sendRidingJump() {
    }

    public @Nullable PlayerRideableJumping jumpableVehicle() {
        return this.getVehicle() instanceof PlayerRideableJumping jumping ? jumping : null;
    }

    private void handlePortalTransitionEffect(final boolean active) {
    }

    private void processPortalCooldown() {
    }

    private void tickSpinningEffect() {
    }

    protected boolean isControlledCamera() {
        return this.minecraft.getCameraEntity() == this;
    }

    private HitResult raycastHitResult(final float partialTick, final Entity camera) {
        return pick(camera, this.blockInteractionRange(), this.entityInteractionRange(), partialTick);
    }

    private static HitResult pick(final Entity camera, final double blockReach, final double entityReach, final float partialTick) {
        final double reach = Math.max(blockReach, entityReach);
        final HitResult block = camera.pick(reach, partialTick, false);
        final Vec3 eye = camera.getEyePosition(partialTick);
        final double blockDistance = block.getLocation().distanceToSqr(eye);
        final Vec3 view = camera.getViewVector(partialTick);
        final Vec3 end = eye.add(view.x * reach, view.y * reach, view.z * reach);
        final AABB area = camera.getBoundingBox().expandTowards(view.scale(reach)).inflate(1.0, 1.0, 1.0);
        final EntityHitResult entity = ProjectileUtil.getEntityHitResult(camera, eye, end, area, EntitySelector.CAN_BE_PICKED, block.getType() != HitResult.Type.MISS ? blockDistance : reach * reach);
        if (entity != null && entity.getLocation().distanceToSqr(eye) < blockDistance) return filterHitResult(entity, eye, entityReach);
        return filterHitResult(block, eye, blockReach);
    }

    /**
     * Returns the hit unchanged here; the game makes a hit beyond reach a miss.
     */
    private static HitResult filterHitResult(final HitResult hit, final Vec3 eye, final double reach) {
        return hit;
    }
}
