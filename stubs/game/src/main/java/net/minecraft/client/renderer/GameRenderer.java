// Stand-in for the game's client class GameRenderer (plain).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();
    private final Lighting lighting = new Lighting();

    public GameRenderer(final Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera mainCamera() {
        return this.mainCamera;
    }

    public Lighting getLighting() {
        return this.lighting;
    }

    public static float nightVisionScale(final LivingEntity entity, final float partialTicks) {
        final MobEffectInstance effect = entity.getEffect(MobEffects.NIGHT_VISION);
        if (effect == null) return 0.0F;
        return effect.endsWithin(200) ? 0.7F + Mth.sin((effect.getDuration() - partialTicks) * Mth.PI * 0.2F) * 0.3F : 1.0F;
    }

    /**
     * Only turns by -hurtDir here; the game turns to the hurt direction, tilts by an amount fading
     * with hurt time, and turns back.
     */
    private void bobHurt(final CameraRenderState camera, final PoseStack poses) {
        if (camera.hurtTime > 0.0F) poses.rotateDegrees(Axis.ZP, -camera.hurtDir);
    }

    /**
     * Empty here; the game sways the view with the player's walk.
     */
    private void bobView(final CameraRenderState camera, final PoseStack poses) {
    }

    private void renderItemInHand(final LevelRenderState state, final float partialTick, final SubmitNodeCollector nodes, final int light) {
        final PoseStack poses = new PoseStack();
        this.bobHurt(state.cameraRenderState, poses);
        if (this.minecraft.options.bobView().get()) this.bobView(state.cameraRenderState, poses);
        if (this.minecraft.player != null && state.playerRenderState.hasPlayer) {
            this.itemInHandRenderer.submitHandsWithItems(state.playerRenderState.firstPersonHandsAndItems, partialTick, poses, nodes, this.minecraft.player, light);
        }
    }
}
