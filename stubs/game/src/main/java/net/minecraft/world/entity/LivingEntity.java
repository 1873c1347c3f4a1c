// Stand-in for the game's class net.minecraft.world.entity.LivingEntity: health, equipment, effects, attributes and item use as plain state.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class LivingEntity extends Entity implements ItemOwner {
    protected static final EntityDataAccessor<Byte> DATA_LIVING_ENTITY_FLAGS = SynchedEntityData.defineId(LivingEntity.class);
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    private final AttributeMap attributes = new AttributeMap();
    /**
     * Health is a plain field starting at 20, not the game's synced health value.
     */
    private float health = 20.0F;
    private float swimAmount;
    private float swimAmountO;
    private boolean fallFlying;
    private byte livingEntityFlags;
    protected int fallFlyTicks;
    private int noJumpDelay;
    private float speed;
    private boolean sleeping;
    private boolean baby;
    private InteractionHand usedItemHand = InteractionHand.MAIN_HAND;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    protected boolean jumping;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public int hurtTime;
    public int deathTime;
    public float xxa;
    public float yya;
    public float zza;

    public LivingEntity(final EntityType<? extends LivingEntity> type, final Level level) {
        super(type, level);
    }

    public float getHealth() {
        return this.health;
    }

    @Override
    protected float getBlockSpeedFactor() {
        return super.getBlockSpeedFactor();
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH);
    }

    public boolean isDeadOrDying() {
        return this.health <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && this.health > 0.0F;
    }

    public float getScale() {
        return (float) getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.SCALE);
    }

    public boolean isBaby() {
        return this.baby;
    }

    /**
     * Reads the movement-speed attribute directly; the game returns a speed field set during its
     * tick.
     */
    public float getSpeed() {
        return (float) getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED);
    }

    @Override
    public float getYHeadRot() {
        return this.yHeadRot;
    }

    @Override
    public void setYHeadRot(final float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    @Override
    public void setYBodyRot(final float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    /**
     * Fixed at 0.6, where the game reads the step-height attribute and raises it for player-ridden
     * mounts.
     */
    @Override
    public float maxUpStep() {
        return 0.6F;
    }

    public ItemStack getItemBySlot(final EquipmentSlot slot) {
        return this.equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack getItemInHand(final InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem();
    }

    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    public AttributeMap getAttributes() {
        return this.attributes;
    }

    public AttributeInstance getAttribute(final Holder<Attribute> attribute) {
        return this.attributes.getInstance(attribute);
    }

    public double getAttributeValue(final Holder<Attribute> attribute) {
        return this.attributes.getValue(attribute);
    }

    public boolean hasEffect(final Holder<MobEffect> effect) {
        return this.activeEffects.containsKey(effect);
    }

    public MobEffectInstance getEffect(final Holder<MobEffect> effect) {
        return this.activeEffects.get(effect);
    }

    /**
     * Only stores the instance, replacing any of the same effect, without the game's add or update
     * handling.
     */
    public void forceAddEffect(final MobEffectInstance effect, final Entity source) {
        this.activeEffects.put(effect.getEffect(), effect);
    }

    public MobEffectInstance removeEffectNoUpdate(final Holder<MobEffect> effect) {
        return this.activeEffects.remove(effect);
    }

    public float getEffectBlendFactor(final Holder<MobEffect> effect, final float partialTick) {
        final MobEffectInstance instance = getEffect(effect);
        return instance == null ? 0.0F : instance.getBlendFactor(this, partialTick);
    }

    public boolean isFallFlying() {
        return this.fallFlying;
    }

    public int getFallFlyingTicks() {
        return this.fallFlyTicks;
    }

    public boolean isSleeping() {
        return this.sleeping;
    }

    public float getSwimAmount(final float partialTick) {
        return this.swimAmountO + (this.swimAmount - this.swimAmountO) * partialTick;
    }

    protected void updateSwimAmount() {
        this.swimAmountO = this.swimAmount;
        this.swimAmount = isSwimming() ? Math.min(1.0F, this.swimAmount + 0.09F) : Math.max(0.0F, this.swimAmount - 0.09F);
    }

    public boolean isUsingItem() {
        return !this.useItem.isEmpty();
    }

    public ItemStack getUseItem() {
        return this.useItem;
    }

    public InteractionHand getUsedItemHand() {
        return this.usedItemHand;
    }

    public int getUseItemRemainingTicks() {
        return this.useItemRemaining;
    }

    public int getTicksUsingItem() {
        return isUsingItem() ? this.useItem.getUseDuration(this) - this.useItemRemaining : 0;
    }

    public float getTicksUsingItem(final float partialTick) {
        return isUsingItem() ? getTicksUsingItem() + partialTick : 0.0F;
    }

    public boolean isBlocking() {
        return false;
    }

    public void startUsingItem(final InteractionHand hand) {
        final ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        this.useItem = stack;
        this.useItemRemaining = stack.getUseDuration(this);
        this.usedItemHand = hand;
    }

    protected void updatingUsingItem() {
        if (!isUsingItem()) return;
        if (ItemStack.isSameItem(getItemInHand(this.usedItemHand), this.useItem)) {
            this.useItem = getItemInHand(this.usedItemHand);
            updateUsingItem(this.useItem);
        } else {
            stopUsingItem();
        }
    }

    /**
     * Counts down without the item's per-tick use action, unlike the game.
     */
    protected void updateUsingItem(final ItemStack item) {
        this.useItemRemaining = this.useItemRemaining - 1;
        if (this.useItemRemaining == 0) completeUsingItem();
    }

    /**
     * Only stops use; the game also finishes the item and puts its result in the hand.
     */
    protected void completeUsingItem() {
        if (this.useItem.equals(getItemInHand(this.usedItemHand))) stopUsingItem();
    }

    public void releaseUsingItem() {
        if (ItemStack.isSameItem(getItemInHand(this.usedItemHand), this.useItem)) stopUsingItem();
    }

    public void stopUsingItem() {
        this.useItem = ItemStack.EMPTY;
        this.useItemRemaining = 0;
    }

    @Override
    public void tick() {
        super.tick();
        updatingUsingItem();
        updateSwimAmount();
        aiStep();
        if (this.fallFlying) this.fallFlyTicks++;
        this.yBodyRotO = this.yBodyRot;
        this.yHeadRotO = this.yHeadRot;
    }

    public void aiStep() {
        final Vec3 motion = getDeltaMovement();
        double x = motion.x;
        double y = motion.y;
        double z = motion.z;
        if (this instanceof net.minecraft.world.entity.player.Player) {
            if (motion.horizontalDistanceSqr() < 9.0E-6) {
                x = 0.0;
                z = 0.0;
            }
        } else {
            if (Math.abs(motion.x) < 0.003) x = 0.0;
            if (Math.abs(motion.z) < 0.003) z = 0.0;
        }
        if (Math.abs(motion.y) < 0.003) y = 0.0;
        // A fixed 0.42 on any grounded tick, with no jump delay, jump-boost or sprint push, and
        // the input axes are not damped by 0.98 as in the game.
        if (this.jumping && onGround()) y = 0.42;
        setDeltaMovement(x, y, z);
        travel(new Vec3(this.xxa, this.yya, this.zza));
    }

    protected void jumpInLiquid(final TagKey<Fluid> fluid) {
    }

    public void travel(final Vec3 input) {
        if (isInWater()) travelInWater(input, getEffectiveGravity(), getDeltaMovement().y <= 0.0, getY());
        else if (isInLava()) travelInLava(input, getEffectiveGravity(), getDeltaMovement().y <= 0.0, getY());
        else if (isFallFlying()) move(MoverType.SELF, updateFallFlyingMovement(getDeltaMovement()));
        else travelInAir(input);
    }

    protected void travelInAir(final Vec3 input) {
        final BlockPos below = getBlockPosBelowThatAffectsMyMovement();
        final float friction = onGround() ? level().getBlockState(below).getBlock().getFriction() : 1.0F;
        final float horizontal = friction * 0.91F;
        final Vec3 movement = handleRelativeFrictionAndCalculateMovement(input, friction);
        double movementY = movement.y;
        // Levitation is ignored here, unlike the game, and gravity is skipped whenever the chunk
        // below is not loaded.
        if (level().hasChunkAt(below)) movementY -= getEffectiveGravity();
        final float verticalFriction = 0.98F;
        setDeltaMovement(movement.x * computeModifiedFriction(horizontal, 1.0F), movementY * verticalFriction, movement.z * horizontal);
    }

    private static float computeModifiedFriction(final float friction, final float modifier) {
        return friction * modifier;
    }

    protected void travelInWater(final Vec3 input, final double baseGravity, final boolean isFalling, final double oldY) {
        moveRelative(0.02F, input);
        move(MoverType.SELF, getDeltaMovement());
        // A flat 0.02 push and 0.8 damping, without the game's sprint, water-efficiency or
        // dolphin's grace changes.
        final float slowDown = getWaterSlowDown();
        setDeltaMovement(getFluidFallingAdjustedMovement(baseGravity, isFalling, getDeltaMovement().multiply(slowDown, 0.8F, slowDown)));
    }

    protected void travelInLava(final Vec3 input, final double baseGravity, final boolean isFalling, final double oldY) {
        moveRelative(0.02F, input);
        move(MoverType.SELF, getDeltaMovement());
        setDeltaMovement(getFluidFallingAdjustedMovement(baseGravity, isFalling, getDeltaMovement().scale(0.5)));
    }

    protected float getWaterSlowDown() {
        return 0.8F;
    }

    public Vec3 getFluidFallingAdjustedMovement(final double baseGravity, final boolean isFalling, final Vec3 movement) {
        if (baseGravity == 0.0 || isSprinting()) return movement;
        final double y = isFalling && Math.abs(movement.y - 0.005) >= 0.003 && Math.abs(movement.y - baseGravity / 16.0) < 0.003
                ? -0.003 : movement.y - baseGravity / 16.0;
        return new Vec3(movement.x, y, movement.z);
    }

    /**
     * Only damps; the game first steers the motion by look direction and pitch.
     */
    private Vec3 updateFallFlyingMovement(final Vec3 movement) {
        return movement.multiply(0.99, 0.98, 0.99);
    }

    public Vec3 handleRelativeFrictionAndCalculateMovement(final Vec3 input, final float friction) {
        moveRelative(getFrictionInfluencedSpeed(friction), input);
        setDeltaMovement(handleOnClimbable(getDeltaMovement()));
        move(MoverType.SELF, getDeltaMovement());
        Vec3 movement = getDeltaMovement();
        if ((this.horizontalCollision || this.jumping) && onClimbable()) movement = new Vec3(movement.x, 0.2, movement.z);
        return movement;
    }

    private float getFrictionInfluencedSpeed(final float friction) {
        // In air the speed is a fixed 0.02, where the game asks a flying-speed method that players
        // override.
        return onGround() ? getSpeed() * (0.21600002F / (friction * friction * friction)) : 0.02F;
    }

    private Vec3 handleOnClimbable(final Vec3 motion) {
        if (!onClimbable()) return motion;
        return new Vec3(Math.max(-0.15, Math.min(0.15, motion.x)), Math.max(motion.y, -0.15), Math.max(-0.15, Math.min(0.15, motion.z)));
    }

    /**
     * Always false, where the game checks the block the entity is in against the climbable blocks.
     */
    public boolean onClimbable() {
        return false;
    }

    protected boolean updateFluidInteraction() {
        return isInWater() || isInLava();
    }

    protected void checkFallDamage(final double y, final boolean onGround, final BlockState state, final BlockPos pos) {
        if (!isInWater()) updateFluidInteraction();
        if (onGround) this.fallDistance = 0.0;
        else if (y < 0.0) this.fallDistance -= y;
    }

    protected void setLivingEntityFlag(final int flag, final boolean value) {
        this.livingEntityFlags = (byte) (value ? this.livingEntityFlags | flag : this.livingEntityFlags & ~flag);
    }

    public boolean isAutoSpinAttack() {
        return (this.livingEntityFlags & 4) != 0;
    }

    protected void jumpFromGround() {
        final Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x, 0.42, motion.z);
    }

    public void stopFallFlying() {
        this.fallFlying = false;
    }

    public boolean isPushable() {
        return isAlive();
    }
}
