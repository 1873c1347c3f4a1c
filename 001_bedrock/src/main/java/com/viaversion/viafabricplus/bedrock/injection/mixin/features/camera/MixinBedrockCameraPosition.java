package com.viaversion.viafabricplus.bedrock.injection.mixin.features.camera;

import com.viaversion.viafabricplus.bedrock.camera.BedrockCameraPosition;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.CameraPose;
import net.draberia.viabedrock.api.model.CameraPositionState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Each frame of the main camera starts a [BedrockCameraPosition] frame and ends by handing it the
/// vanilla pose, which the server's camera instructions or the death camera may replace.
@Mixin(Camera.class)
public abstract class MixinBedrockCameraPosition {
    @Shadow private Vec3 position;
    @Shadow private float xRot;
    @Shadow private float yRot;
    @Shadow private float fov;

    @Shadow
    protected abstract void setRotation(float yRot, float xRot);

    @Shadow
    protected abstract void setPosition(Vec3 position);

    /* Before the alignment reads the perspective, so it sees the requested one. */
    @Inject(method = "alignWithEntity", at = @At("HEAD"))
    private void beginNativeFrame(final float partialTick, final CallbackInfo ci) {
        if ((Object) this == Minecraft.getInstance().gameRenderer.mainCamera()) BedrockCameraPosition.beginFrame(partialTick);
    }

    @Inject(method = "alignWithEntity", at = @At("RETURN"))
    private void applyNativeFrame(final float partialTick, final CallbackInfo ci) {
        if ((Object) this != Minecraft.getInstance().gameRenderer.mainCamera()) return;
        final CameraPose pose = BedrockCameraPosition.frame(CameraPose.fromDegrees(
                new CameraPose.Vector((float) this.position.x, (float) this.position.y, (float) this.position.z),
                this.xRot,
                this.yRot,
                this.fov,
                CameraPositionState.Mode.LOCAL.ordinal()));
        // Null keeps the vanilla pose.
        if (pose == null) return;
        this.setRotation((float) Math.toDegrees(pose.orientation().yaw()), (float) Math.toDegrees(pose.orientation().pitch()));
        this.setPosition(new Vec3(pose.position().x(), pose.position().y(), pose.position().z()));
    }
}
