package net.draberia.viabedrock.protocol.provider;

import com.viaversion.viaversion.api.connection.UserConnection;

import net.draberia.viabedrock.protocol.model.Position2f;
import net.draberia.viabedrock.protocol.model.Position3f;

/**
 * Gives the rotation the player sees on screen, which the host can know more precisely than the
 * last rotation the client sent.
 */
public class CameraRotationProvider {

    /**
     * By default the last sent rotation (pitch x, yaw y) is the rendered one.
     */
    public Position2f renderedRotation(final UserConnection user, final Position3f fallback) {
        return new Position2f(fallback.x(), fallback.y());
    }

}
