// Stand-in for the game's class net.minecraft.world.entity.Entity: position, rotation, motion, box, riding and flags as plain state.
package net.minecraft.world.entity;

import com.google.common.collect.ImmutableList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Entity {
    protected static final EntityDataAccessor<Byte> DATA_SHARED_FLAGS_ID = SynchedEntityData.defineId(Entity.class);
    protected static final EntityDataAccessor<Pose> DATA_POSE = SynchedEntityData.defineId(Entity.class);
    private static int nextId;
    private final EntityType<?> type;
    private int id = ++nextId;
    private UUID uuid = UUID.randomUUID();
    private Level level;
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private AABB bb = new AABB(0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
    private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
    private boolean onGround;
    private boolean removed;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean swimming;
    private boolean invisible;
    protected boolean wasTouchingWater;
    protected Vec3 stuckSpeedMultiplier = Vec3.ZERO;
    private boolean inLava;
    private Pose pose = Pose.STANDING;
    private Entity vehicle;
    private ImmutableList<Entity> passengers = ImmutableList.of();
    private Component customName;
    protected final SynchedEntityData entityData = new SynchedEntityData(this);
    protected final RandomSource random = RandomSource.create();
    public double xo;
    public double yo;
    public double zo;
    public float yRotO;
    public float xRotO;
    public int tickCount;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean verticalCollisionBelow;
    public boolean minorHorizontalCollision;
    public boolean noPhysics;
    public double fallDistance;
    public boolean needsSync;
    public boolean syncPosition;
    public boolean syncVelocity;

    public Entity(final EntityType<?> type, final Level level) {
        this.type = type;
        this.level = level;
        if (type != null) this.dimensions = type.getDimensions();
        this.entityData.define(DATA_SHARED_FLAGS_ID, (byte) 0);
        this.entityData.define(DATA_POSE, Pose.STANDING);
        setPos(0.0, 0.0, 0.0);
    }

    public EntityType<?> getType() {
        return this.type;
    }

    public int getId() {
        return this.id;
    }

    public void setId(final int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return this.uuid;
    }

    public void setUUID(final UUID uuid) {
        this.uuid = uuid;
    }

    public Level level() {
        return this.level;
    }

    public SynchedEntityData getEntityData() {
        return this.entityData;
    }

    public RandomSource getRandom() {
        return this.random;
    }

    /**
     * Saves the old position and rotation and counts the tick itself; in the game the level does
     * both before calling tick.
     */
    public void tick() {
        this.xo = getX();
        this.yo = getY();
        this.zo = getZ();
        this.xRotO = this.xRot;
        this.yRotO = this.yRot;
        this.tickCount++;
    }

    /**
     * Only ticks; the game's ride tick also zeroes motion first and lets the vehicle place the
     * rider afterwards.
     */
    public void rideTick() {
        this.tick();
    }

    public Vec3 position() {
        return this.position;
    }

    public double getX() {
        return this.position.x;
    }

    public double getY() {
        return this.position.y;
    }

    public double getZ() {
        return this.position.z;
    }

    public double getEyeY() {
        return this.position.y + getEyeHeight();
    }

    public int getBlockX() {
        return this.blockPosition.getX();
    }

    public int getBlockZ() {
        return this.blockPosition.getZ();
    }

    public BlockPos blockPosition() {
        return this.blockPosition;
    }

    public Vec3 getPosition(final float partialTick) {
        return new Vec3(Mth.lerp(partialTick, this.xo, getX()), Mth.lerp(partialTick, this.yo, getY()), Mth.lerp(partialTick, this.zo, getZ()));
    }

    /**
     * Builds a fresh codec from the current position on each call, where the game returns one
     * codec kept per entity.
     */
    public VecDeltaCodec getPositionCodec() {
        return new VecDeltaCodec(this.position);
    }

    public void setPos(final double x, final double y, final double z) {
        setPosRaw(x, y, z);
        setBoundingBox(this.dimensions.makeBoundingBox(x, y, z));
    }

    public void setPos(final Vec3 position) {
        setPos(position.x, position.y, position.z);
    }

    public void setPosRaw(final double x, final double y, final double z) {
        this.position = new Vec3(x, y, z);
        this.blockPosition = BlockPos.containing(x, y, z);
    }

    public void setOldPos() {
        this.xo = getX();
        this.yo = getY();
        this.zo = getZ();
    }

    /**
     * Stores the angles as given; the game wraps yaw and pitch by 360 and clamps pitch to -90..90.
     */
    public void absSnapTo(final double x, final double y, final double z, final float yRot, final float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPos();
        this.yRotO = yRot;
        this.xRotO = xRot;
    }

    /**
     * Only shifts the position by the request: no collision flags, ground state, fall distance or
     * block effects are updated, unlike the game.
     */
    public void move(final MoverType type, final Vec3 movement) {
        final Vec3 moved = collide(maybeBackOffFromEdge(movement, type));
        setPos(getX() + moved.x, getY() + moved.y, getZ() + moved.z);
    }

    protected Vec3 maybeBackOffFromEdge(final Vec3 movement, final MoverType type) {
        return movement;
    }

    // The stand-in world has no colliders: the request moves unchanged.
    private Vec3 collide(final Vec3 movement) {
        return collideWithShapes(movement, getBoundingBox(), collectColliders(this, this.level, List.of(), getBoundingBox()));
    }

    private static List<VoxelShape> collectColliders(final Entity entity, final Level level, final List<VoxelShape> collisions, final AABB box) {
        return collisions;
    }

    private static Vec3 collideWithShapes(final Vec3 movement, final AABB box, final List<VoxelShape> shapes) {
        return movement;
    }

    public Vec3 getDeltaMovement() {
        return this.deltaMovement;
    }

    public void setDeltaMovement(final Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public void setDeltaMovement(final double x, final double y, final double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public void lerpMotion(final Vec3 motion) {
        setDeltaMovement(motion);
    }

    public void moveRelative(final float speed, final Vec3 input) {
        final double length = input.lengthSqr();
        if (length < 1.0E-7) return;
        final Vec3 movement = (length > 1.0 ? input.normalize() : input).scale(speed);
        final float sin = Mth.sin(this.yRot * Mth.DEG_TO_RAD);
        final float cos = Mth.cos(this.yRot * Mth.DEG_TO_RAD);
        setDeltaMovement(this.deltaMovement.add(movement.x * cos - movement.z * sin, movement.y, movement.z * cos + movement.x * sin));
    }

    public float getYRot() {
        return this.yRot;
    }

    public float getYRot(final float partialTick) {
        return partialTick == 1.0F ? this.yRot : Mth.rotLerp(partialTick, this.yRotO, this.yRot);
    }

    public void setYRot(final float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return this.xRot;
    }

    public float getXRot(final float partialTick) {
        return partialTick == 1.0F ? this.xRot : Mth.lerp(partialTick, this.xRotO, this.xRot);
    }

    public void setXRot(final float xRot) {
        this.xRot = xRot;
    }

    /**
     * Leaves yRotO and xRotO alone, where the game shifts them by the same amounts and tells the
     * vehicle its passenger turned.
     */
    public void turn(final double yRot, final double xRot) {
        this.setXRot(Mth.clamp(this.getXRot() + (float) xRot * 0.15F, -90.0F, 90.0F));
        this.setYRot(this.getYRot() + (float) yRot * 0.15F);
    }

    public float getYHeadRot() {
        return 0.0F;
    }

    public void setYHeadRot(final float yHeadRot) {
    }

    public void setYBodyRot(final float yBodyRot) {
    }

    public float getViewXRot(final float partialTick) {
        return getXRot(partialTick);
    }

    public float getViewYRot(final float partialTick) {
        return getYRot(partialTick);
    }

    public final Vec3 calculateViewVector(final float xRot, final float yRot) {
        final float pitch = xRot * Mth.DEG_TO_RAD;
        final float yaw = -yRot * Mth.DEG_TO_RAD;
        final float cosYaw = Mth.cos(yaw);
        final float sinYaw = Mth.sin(yaw);
        final float cosPitch = Mth.cos(pitch);
        final float sinPitch = Mth.sin(pitch);
        return new Vec3(sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch);
    }

    public Vec3 getViewVector(final float partialTick) {
        return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick));
    }

    public Vec3 getLookAngle() {
        return calculateViewVector(getXRot(), getYRot());
    }

    public Vec3 getHeadLookAngle() {
        return calculateViewVector(getXRot(), getYHeadRot());
    }

    public Direction getDirection() {
        return Direction.getNearest(getLookAngle().x, 0.0, getLookAngle().z);
    }

    public final Vec3 getEyePosition() {
        return new Vec3(getX(), getEyeY(), getZ());
    }

    public final Vec3 getEyePosition(final float partialTick) {
        final Vec3 position = getPosition(partialTick);
        return position.add(0.0, getEyeHeight(), 0.0);
    }

    public HitResult pick(final double range, final float partialTick, final boolean fluids) {
        final Vec3 from = getEyePosition(partialTick);
        return this.level.clip(new ClipContext(from, from.add(getViewVector(partialTick).scale(range)), ClipContext.Block.OUTLINE,
                fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    public AABB getBoundingBox() {
        return this.bb;
    }

    public void setBoundingBox(final AABB bb) {
        this.bb = bb;
    }

    public EntityDimensions getDimensions(final Pose pose) {
        return this.dimensions;
    }

    public float getBbWidth() {
        return this.dimensions.width();
    }

    public float getBbHeight() {
        return this.dimensions.height();
    }

    public float getEyeHeight() {
        return this.dimensions.eyeHeight();
    }

    public float getEyeHeight(final Pose pose) {
        return getDimensions(pose).eyeHeight();
    }

    public float getPickRadius() {
        return 0.0F;
    }

    public float maxUpStep() {
        return 0.0F;
    }

    public boolean canBePickedFromInside() {
        return false;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean canCollideWith(final Entity other) {
        return other.canBeCollidedWith(this) && !isPassengerOfSameVehicle(other);
    }

    public boolean canBeCollidedWith(final Entity other) {
        return false;
    }

    public boolean isPassengerOfSameVehicle(final Entity other) {
        return getRootVehicle() == other.getRootVehicle();
    }

    public boolean onGround() {
        return this.onGround;
    }

    public void setOnGround(final boolean onGround) {
        this.onGround = onGround;
    }

    /**
     * Ignores the collision flag and movement and sets only onGround; the game also records
     * horizontal collision and the supporting block.
     */
    public void setOnGroundWithMovement(final boolean onGround, final boolean horizontalCollision, final Vec3 movement) {
        setOnGround(onGround);
    }

    // The block-inside walk of a move; the stand-in visits nothing.
    private void checkInsideBlocks(final Vec3 from, final Vec3 to) {
        BlockGetter.forEachBlockIntersectedBetween(from, to, getBoundingBox().deflate(1.0E-5F), (pos, step) -> true);
    }

    public void onAboveBubbleColumn(final boolean downwards, final BlockPos pos) {
    }

    public void onInsideBubbleColumn(final boolean downwards) {
    }

    public boolean isRemoved() {
        return this.removed;
    }

    public void discard() {
        this.removed = true;
    }

    public boolean isAlive() {
        return !this.removed;
    }

    public boolean isSpectator() {
        return false;
    }

    /**
     * These states live in plain fields, not in the synced shared-flags byte the game reads, and
     * these setters never write DATA_SHARED_FLAGS_ID.
     */
    public boolean isShiftKeyDown() {
        return this.shiftKeyDown;
    }

    public void setShiftKeyDown(final boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean isSprinting() {
        return this.sprinting;
    }

    public boolean isSwimming() {
        return this.swimming;
    }

    public void setSwimming(final boolean swimming) {
        this.swimming = swimming;
    }

    public boolean isInvisible() {
        return this.invisible;
    }

    public boolean isInWater() {
        return this.wasTouchingWater;
    }

    public boolean isInLava() {
        return this.inLava;
    }

    /**
     * Stores the pose only: size, eye height and box keep the type's dimensions and DATA_POSE is
     * not written, where the game refreshes dimensions for the new pose.
     */
    public void setPose(final Pose pose) {
        this.pose = pose;
    }

    public BlockState getInBlockState() {
        return this.level.getBlockState(this.blockPosition);
    }

    public BlockPos getBlockPosBelowThatAffectsMyMovement() {
        return BlockPos.containing(getX(), getY() - 0.5000001, getZ());
    }

    protected float getBlockSpeedFactor() {
        return 1.0F;
    }

    public Entity getVehicle() {
        return this.vehicle;
    }

    public Entity getRootVehicle() {
        Entity root = this;
        while (root.vehicle != null) root = root.vehicle;
        return root;
    }

    public boolean isPassenger() {
        return this.vehicle != null;
    }

    public boolean isVehicle() {
        return !this.passengers.isEmpty();
    }

    public List<Entity> getPassengers() {
        return this.passengers;
    }

    public Entity getFirstPassenger() {
        return this.passengers.isEmpty() ? null : this.passengers.getFirst();
    }

    public LivingEntity getControllingPassenger() {
        return null;
    }

    public boolean hasIndirectPassenger(final Entity passenger) {
        for (final Entity direct : this.passengers) {
            if (direct == passenger || direct.hasIndirectPassenger(passenger)) return true;
        }
        return false;
    }

    /**
     * Ignores force and sendEvent and rejects only the current vehicle; the game also refuses a
     * vehicle this entity carries, directly or not, and one that takes no passenger.
     */
    public boolean startRiding(final Entity vehicle, final boolean force, final boolean sendEvent) {
        if (vehicle == this.vehicle) return false;
        stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers = ImmutableList.<Entity>builder().addAll(vehicle.passengers).add(this).build();
        return true;
    }

    public boolean startRiding(final Entity vehicle) {
        return startRiding(vehicle, false, true);
    }

    public void stopRiding() {
        if (this.vehicle != null) {
            this.vehicle.passengers = this.vehicle.passengers.stream().filter(passenger -> passenger != this).collect(ImmutableList.toImmutableList());
            this.vehicle = null;
        }
    }

    public void ejectPassengers() {
        for (final Entity passenger : List.copyOf(this.passengers)) passenger.stopRiding();
    }

    public boolean isLocalInstanceAuthoritative() {
        return false;
    }

    public Component getName() {
        return this.customName != null ? this.customName : getTypeName();
    }

    public Component getTypeName() {
        return this.type != null ? this.type.getDescription() : Component.literal("entity");
    }

    public Component getDisplayName() {
        return getName();
    }

    public boolean hasCustomName() {
        return this.customName != null;
    }

    public double distanceToSqr(final Vec3 position) {
        return this.position.distanceToSqr(position);
    }

    public double distanceToSqr(final Entity other) {
        return distanceToSqr(other.position());
    }

    public float distanceTo(final Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    /**
     * Always false, where the game reads a synced no-gravity flag.
     */
    public boolean isNoGravity() {
        return false;
    }

    public double getGravity() {
        return 0.0;
    }

    public final double getEffectiveGravity() {
        return isNoGravity() ? 0.0 : getGravity();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + this.id + " " + this.position + "]";
    }

    /**
     * Uses isInWater both to start and to keep swimming; the game requires being under water in a
     * water block to start.
     */
    public void updateSwimming() {
        setSwimming(isSprinting() && isInWater() && !isPassenger());
    }
}
