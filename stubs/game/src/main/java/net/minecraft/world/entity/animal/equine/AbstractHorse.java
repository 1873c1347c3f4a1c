// Stand-in for the game's class net.minecraft.world.entity.animal.equine.AbstractHorse: riding input, jumps and animation counters.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractHorse extends AgeableMob implements PlayerRideableJumping {
    private static final EntityDataAccessor<Byte> DATA_ID_FLAGS = SynchedEntityData.defineId(AbstractHorse.class);
    private static final int FLAG_TAME = 2;
    private static final int FLAG_EATING = 16;
    private int eatingCounter;
    private int mouthCounter;
    private int standCounter;
    private int tailCounter;
    private int sprintCounter;
    private float playerJumpPendingScale;
    private boolean allowStandSliding;
    private float eatAnim;
    private float eatAnimO;
    private float standAnim;
    private float standAnimO;
    private float mouthAnim;
    private float mouthAnimO;
    private boolean saddled;

    protected AbstractHorse(final EntityType<? extends AbstractHorse> type, final Level level) {
        super(type, level);
        this.entityData.define(DATA_ID_FLAGS, (byte) 0);
    }

    private boolean getFlag(final int flag) {
        return (this.entityData.get(DATA_ID_FLAGS) & flag) != 0;
    }

    public boolean isTamed() {
        return getFlag(FLAG_TAME);
    }

    public boolean isEating() {
        return getFlag(FLAG_EATING);
    }

    public boolean isSaddled() {
        return this.saddled;
    }

    public float getJumpBoostPower() {
        return 0.0F;
    }

    /**
     * This stub uses a fixed 0.42 per unit of scale, unlike the game, which reads the jump
     * strength attribute and the block jump factor.
     */
    protected float getJumpPower(final float scale) {
        return 0.42F * scale + getJumpBoostPower();
    }

    @Override
    public void tick() {
        super.tick();
        this.eatAnimO = this.eatAnim;
        this.standAnimO = this.standAnim;
        this.mouthAnimO = this.mouthAnim;
        if (this.eatingCounter > 0) this.eatingCounter--;
        if (this.mouthCounter > 0) this.mouthCounter--;
        if (this.standCounter > 0) this.standCounter--;
        if (this.tailCounter > 0) this.tailCounter--;
        if (this.sprintCounter > 0) this.sprintCounter--;
    }

    protected void tickRidden(final Player controller, final Vec3 input) {
        final Vec2 rotation = getRiddenRotation(controller);
        setYRot(rotation.y);
        setXRot(rotation.x);
        if (onGround() && this.playerJumpPendingScale > 0.0F) {
            executeRidersJump(this.playerJumpPendingScale, input);
            this.playerJumpPendingScale = 0.0F;
        }
    }

    protected Vec2 getRiddenRotation(final LivingEntity controller) {
        return new Vec2(controller.getXRot() * 0.5F, controller.getYRot());
    }

    protected Vec3 getRiddenInput(final Player controller, final Vec3 input) {
        if (onGround() && this.playerJumpPendingScale == 0.0F && !this.allowStandSliding) return Vec3.ZERO;
        final float strafe = controller.xxa * 0.5F;
        float forward = controller.zza;
        if (forward <= 0.0F) forward *= 0.25F;
        return new Vec3(strafe, 0.0, forward);
    }

    /**
     * This stub sets only the vertical motion, unlike the game, which also adds a forward push
     * from the rider's input.
     */
    protected void executeRidersJump(final float scale, final Vec3 input) {
        final double power = getJumpPower(scale);
        final Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x, power, motion.z);
    }

    @Override
    public LivingEntity getControllingPassenger() {
        return isSaddled() && getFirstPassenger() instanceof Player player ? player : null;
    }

    /**
     * This stub sets the pending scale even when unsaddled or for negative power, unlike the game,
     * which needs a saddle and treats negative power as zero.
     */
    @Override
    public void onPlayerJump(final int power) {
        this.playerJumpPendingScale = power >= 90 ? 1.0F : 0.4F + 0.4F * power / 90.0F;
    }

    @Override
    public boolean canJump() {
        return isSaddled();
    }

    @Override
    public void handleStartJump(final int power) {
        this.allowStandSliding = true;
    }

    @Override
    public void handleStopJump() {
    }
}
