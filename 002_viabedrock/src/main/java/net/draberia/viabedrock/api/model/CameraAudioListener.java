package net.draberia.viabedrock.api.model;

/**
 * Where sound is heard from when a camera request moves the camera away from the player but
 * keeps the audio at the player.
 */
public record CameraAudioListener(CameraPose.Vector position, float pitch, float yaw) {

    public static CameraAudioListener player(final CameraPose.Vector eye, final float pitch, final float yaw) {
        return new CameraAudioListener(eye, pitch, yaw);
    }

}
