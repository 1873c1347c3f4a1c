package net.draberia.viabedrock.api.model;

import net.draberia.viabedrock.protocol.model.Position3f;

/**
 * Whether a sound at source can be heard at listener: within 16 blocks, or 16 times the volume when
 * the volume is above 1.
 */
public final class SoundListenerRange {
    private static final float BASE_RANGE = 16.0F;

    private SoundListenerRange() {
    }

    public static boolean passes(final Position3f source, final Position3f listener, final float volume) {
        final float range = BASE_RANGE * Math.max(volume, 1.0F);
        final float x = source.x() - listener.x();
        final float y = source.y() - listener.y();
        final float z = source.z() - listener.z();
        return x * x + y * y + z * z <= range * range;
    }
}
