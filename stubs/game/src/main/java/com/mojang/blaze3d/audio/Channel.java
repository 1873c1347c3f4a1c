// Stand-in for the game library's Channel (plain, no GPU/window/sound).
package com.mojang.blaze3d.audio;

import java.io.IOException;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public class Channel {
    private int source;
    private boolean playing;
    private boolean paused;
    private boolean stopped;
    private boolean looping;
    private boolean relative;
    private boolean attenuation = true;
    private float volume = 1.0F;
    private float pitch = 1.0F;
    private Vec3 position = Vec3.ZERO;
    private @Nullable AudioStream stream;
    private @Nullable SoundBuffer buffer;

    private int removeProcessedBuffers() {
        return 0;
    }

    public void attachStaticBuffer(final SoundBuffer buffer) {
        this.buffer = buffer;
    }

    public void attachBufferStream(final AudioStream stream) {
        this.stream = stream;
    }

    public void play() {
        this.playing = true;
        this.paused = false;
    }

    public void pause() {
        if (this.playing) this.paused = true;
    }

    public void unpause() {
        this.paused = false;
    }

    public void stop() {
        this.playing = false;
        this.stopped = true;
        if (this.stream != null) {
            try {
                this.stream.close();
            } catch (final IOException ignored) {
            }
            this.stream = null;
        }
    }

    public boolean playing() {
        return this.playing && !this.paused;
    }

    /**
     * This turns true only after stop(), because nothing plays in this stub. In the game library
     * it reports the OpenAL source state, so a sound that ends by itself also counts as stopped.
     */
    public boolean stopped() {
        return this.stopped;
    }

    public void setLooping(final boolean looping) {
        this.looping = looping;
    }

    public void setRelative(final boolean relative) {
        this.relative = relative;
    }

    public void setSelfPosition(final Vec3 position) {
        this.position = position;
    }

    public void setVolume(final float volume) {
        this.volume = volume;
    }

    public void setPitch(final float pitch) {
        this.pitch = pitch;
    }

    public void disableAttenuation() {
        this.attenuation = false;
    }
}
