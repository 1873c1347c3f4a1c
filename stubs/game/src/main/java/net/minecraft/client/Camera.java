// Stand-in for the game's client class Camera (plain).
package net.minecraft.client;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Points a view from an entity's eyes along its facing, moving it four blocks back when the view
 * is not first person, and scales the field of view by the player's modifier and death time.
 */
public class Camera {
    private boolean initialized;
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private final BlockPos.MutableBlockPos blockPosition = new BlockPos.MutableBlockPos();
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, -1.0F);
    private float xRot;
    private float yRot;
    private float fov = 70.0F;
    private boolean isPanoramicMode;
    private FogType fluidInCamera = FogType.NONE;

    public void alignWithEntity(final float partialTick) {
        if (this.entity == null) return;
        this.setRotation(this.entity.getYRot(), this.entity.getXRot());
        this.setPosition(this.entity.getEyePosition(partialTick));
        if (!Minecraft.getInstance().options.getCameraType().isFirstPerson()) {
            final float distance = this.getMaxZoom(4.0F);
            this.setPosition(this.position.subtract(this.forwards.x() * distance, this.forwards.y() * distance, this.forwards.z() * distance));
        }
    }

    public void tick() {
        this.tickFov();
    }

    private void tickFov() {
        if (this.entity instanceof AbstractClientPlayer player) {
            this.fov = 70.0F * Mth.clamp(player.getFieldOfViewModifier(true, 1.0F), 0.1F, 1.5F);
        }
    }

    public float calculateFov(final float partialTick) {
        return this.modifyFovBasedOnDeathOrFluid(partialTick, this.fov);
    }

    private float modifyFovBasedOnDeathOrFluid(final float partialTick, final float fov) {
        if (this.entity instanceof LivingEntity living && living.isDeadOrDying()) return fov / ((1.0F - 500.0F / (living.deathTime + partialTick + 500.0F)) * 2.0F + 1.0F);
        return fov;
    }

    /**
     * Gives the wanted distance unchanged in this stub, where the game shortens it when blocks are
     * in the way.
     */
    private float getMaxZoom(final float desired) {
        return desired;
    }

    public void setEntity(final Entity entity) {
        this.entity = entity;
        this.initialized = true;
    }

    protected void setRotation(final float yRot, final float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        final float yaw = yRot * Mth.DEG_TO_RAD;
        final float pitch = xRot * Mth.DEG_TO_RAD;
        this.forwards.set(-Mth.sin(yaw) * Mth.cos(pitch), -Mth.sin(pitch), Mth.cos(yaw) * Mth.cos(pitch));
    }

    protected void setPosition(final Vec3 position) {
        this.position = position;
        this.blockPosition.set(position.x, position.y, position.z);
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    public Entity entity() {
        return this.entity;
    }

    public Vec3 position() {
        return this.position;
    }

    public BlockPos blockPosition() {
        return this.blockPosition;
    }

    public Vector3fc forwardVector() {
        return this.forwards;
    }

    public float xRot() {
        return this.xRot;
    }

    public float yRot() {
        return this.yRot;
    }

    public float getFov() {
        return this.fov;
    }

    public FogType getFluidInCamera() {
        return this.fluidInCamera;
    }
}
