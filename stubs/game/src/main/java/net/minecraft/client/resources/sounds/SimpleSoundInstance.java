// Stand-in for the game's client class SimpleSoundInstance (plain).
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance implements SoundInstance {
    private final SoundEvent sound;
    private final SoundSource source;
    private final float volume;
    private final float pitch;
    private final RandomSource random;
    private final double x;
    private final double y;
    private final double z;

    public SimpleSoundInstance(final SoundEvent sound, final SoundSource source, final float volume, final float pitch, final RandomSource random, final double x, final double y, final double z) {
        this.sound = sound;
        this.source = source;
        this.volume = volume;
        this.pitch = pitch;
        this.random = random;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Uses a random seeded with zero and keeps no attenuation or relative flag; the game's version
     * uses an unseeded random, no attenuation and a relative position.
     */
    public static SimpleSoundInstance forUI(final SoundEvent sound, final float pitch, final float volume) {
        return new SimpleSoundInstance(sound, SoundSource.UI, volume, pitch, RandomSource.create(0L), 0.0, 0.0, 0.0);
    }

    @Override
    public SoundSource getSource() {
        return this.source;
    }

    @Override
    public float getVolume() {
        return this.volume;
    }

    @Override
    public float getPitch() {
        return this.pitch;
    }

    @Override
    public double getX() {
        return this.x;
    }

    @Override
    public double getY() {
        return this.y;
    }

    @Override
    public double getZ() {
        return this.z;
    }
}
