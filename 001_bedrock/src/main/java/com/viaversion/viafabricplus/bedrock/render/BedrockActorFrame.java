/*
 * Derives per-frame animation inputs from the time, the body yaw and the camera's offset from the
 * actor. input puts yaw, lifetime, camera distance and a rotation_to_camera callback into a query
 * map, which it layers with the actor's native state when an actor is given. rotationToCamera
 * normalises the offset and returns a yaw or pitch angle in degrees.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorQueries;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockQueryLayer;

import java.util.HashMap;
import java.util.Map;

import net.draberia.viabedrock.api.model.NativeActorMessage;

public record BedrockActorFrame(
        float seconds,
        float bodyYaw,
        double cameraOffsetX,
        double cameraOffsetY,
        double cameraOffsetZ
) {
    public BedrockActorAnimation.Frame input(final NativeActorMessage.Snapshot actor) {
        final Map<String, Object> queries = new HashMap<>();
        queries.put("body_y_rotation", bodyYaw);
        queries.put("life_time", seconds);
        queries.put("distance_from_camera", (float) Math.sqrt(cameraOffsetX * cameraOffsetX + cameraOffsetY * cameraOffsetY + cameraOffsetZ * cameraOffsetZ));
        // The query takes exactly one numeric argument; any other argument list yields 0.
        queries.put("rotation_to_camera", (BedrockActorAnimation.Query) args -> args.size() == 1 && args.getFirst() instanceof final Number axis
                ? rotationToCamera(axis.intValue())
                : 0F);
        return actor == null
                ? new BedrockActorAnimation.Frame(queries, Map.of())
                : new BedrockActorAnimation.Frame(BedrockQueryLayer.of(
                        BedrockActorQueries.nativeState(actor),
                        queries), Map.of());
    }

    public float rotationToCamera(final int axis) {
        // Only axis 0 (pitch) and axis 1 (yaw) are defined; other axes give 0.
        if (axis < 0 || axis > 1) {
            return 0F;
        }
        final var length = Math.sqrt(cameraOffsetX * cameraOffsetX + cameraOffsetY * cameraOffsetY + cameraOffsetZ * cameraOffsetZ);
        // Offsets shorter than 1e-4 count as zero to avoid dividing by near zero; atan2(0, 0) is
        // 0, so axis 1 then gives -90 and axis 0 gives 0.
        final var x = length < 1e-4 ? 0D : cameraOffsetX / length;
        final var y = length < 1e-4 ? 0D : cameraOffsetY / length;
        final var z = length < 1e-4 ? 0D : cameraOffsetZ / length;
        // Offset (1,0,0) gives yaw 0-90 = -90 and (0,0,1) gives 90-90 = 0; offset (0,1,0) gives
        // pitch -90.
        return axis == 1
                ? (float) Math.toDegrees(Math.atan2(z, x)) - 90F
                : (float) -Math.toDegrees(Math.atan2(y, Math.sqrt(x * x + z * z)));
    }
}
