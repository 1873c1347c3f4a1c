// Stand-in for the game's class net.minecraft.world.entity.vehicle.boat.AbstractBoat: paddles, input and floating state.
package net.minecraft.world.entity.vehicle.boat;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractBoat extends Entity {
    private static final EntityDataAccessor<Boolean> DATA_ID_PADDLE_LEFT = SynchedEntityData.defineId(AbstractBoat.class);
    private static final EntityDataAccessor<Boolean> DATA_ID_PADDLE_RIGHT = SynchedEntityData.defineId(AbstractBoat.class);
    private static final EntityDataAccessor<Integer> DATA_ID_BUBBLE_TIME = SynchedEntityData.defineId(AbstractBoat.class);
    private final float[] paddlePositions = new float[2];
    private float outOfControlTicks;
    private float deltaRotation;
    private boolean inputLeft;
    private boolean inputRight;
    private boolean inputUp;
    private boolean inputDown;
    private double waterLevel;
    private float landFriction;
    private Status status;
    private Status oldStatus;
    private double lastYd;
    private boolean isAboveBubbleColumn;
    private boolean bubbleColumnDirectionIsDown;
    private float bubbleMultiplier;
    private float bubbleAngle;
    private float bubbleAngleO;

    protected AbstractBoat(final EntityType<? extends AbstractBoat> type, final Level level) {
        super(type, level);
        this.entityData.define(DATA_ID_PADDLE_LEFT, false);
        this.entityData.define(DATA_ID_PADDLE_RIGHT, false);
        this.entityData.define(DATA_ID_BUBBLE_TIME, 0);
    }

    /**
     * Unlike the game, tick never moves the boat by its motion, recomputes status, turns the
     * paddles or handles bubble columns.
     */
    @Override
    public void tick() {
        this.oldStatus = this.status;
        super.tick();
        if (isLocalInstanceAuthoritative()) {
            floatBoat();
            controlBoat();
        }
        this.bubbleAngleO = this.bubbleAngle;
    }

    private void floatBoat() {
        final Vec3 motion = getDeltaMovement();
        final float friction = this.status == Status.ON_LAND ? this.landFriction : 0.9F;
        // Unlike the game, no gravity or buoyancy is applied here, only friction, which is 0.9
        // unless status is ON_LAND.
        setDeltaMovement(motion.x * friction, motion.y - this.lastYd, motion.z * friction);
        this.deltaRotation *= friction;
    }

    private void controlBoat() {
        if (!isVehicle()) return;
        float force = 0.0F;
        if (this.inputLeft) this.deltaRotation -= 1.0F;
        if (this.inputRight) this.deltaRotation += 1.0F;
        if (this.inputRight != this.inputLeft && !this.inputUp && !this.inputDown) force += 0.005F;
        if (this.inputUp) force += 0.04F;
        if (this.inputDown) force -= 0.005F;
        setYRot(getYRot() + this.deltaRotation);
        setDeltaMovement(getDeltaMovement().add(Math.sin(-getYRot() * (Math.PI / 180.0)) * force, 0.0,
                Math.cos(getYRot() * (Math.PI / 180.0)) * force));
    }

    public void setInput(final boolean left, final boolean right, final boolean up, final boolean down) {
        this.inputLeft = left;
        this.inputRight = right;
        this.inputUp = up;
        this.inputDown = down;
    }

    public float getBubbleAngle(final float partialTick) {
        return this.bubbleAngleO + (this.bubbleAngle - this.bubbleAngleO) * partialTick;
    }

    @Override
    public LivingEntity getControllingPassenger() {
        return getFirstPassenger() instanceof LivingEntity living ? living : null;
    }

    protected Vec3 getPassengerAttachmentPoint(final Entity passenger, final EntityDimensions dimensions, final float scale) {
        // All passengers sit at the centre here, while the game offsets each one by its seat and
        // the boat's yaw.
        return new Vec3(0.0, rideHeight(dimensions), 0.0);
    }

    protected double rideHeight(final EntityDimensions dimensions) {
        return dimensions.height() / 3.0F;
    }

    public enum Status {
        IN_WATER,
        UNDER_WATER,
        UNDER_FLOWING_WATER,
        ON_LAND,
        IN_AIR
    }
}
