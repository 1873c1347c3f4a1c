package com.viaversion.viafabricplus.bedrock.camera;

/**
 * The main camera's final projection FOV. No server camera state carries a field of view of its
 * own, so the clamped local FOV is the projection; the camera's stored fov field is where a
 * server-owned one would come from.
 */
public final class BedrockCameraFov {

    private BedrockCameraFov() {
    }

    public static float project(final float localFov, final float cameraFovField) {
        return localFov;
    }
}
