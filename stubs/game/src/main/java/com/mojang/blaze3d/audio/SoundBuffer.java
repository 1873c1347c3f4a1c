// Stand-in for the game library's SoundBuffer (plain, no GPU/window/sound).
package com.mojang.blaze3d.audio;

import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;
import org.jspecify.annotations.Nullable;

public class SoundBuffer {
    private @Nullable ByteBuffer data;
    private final AudioFormat format;

    public SoundBuffer(final ByteBuffer data, final AudioFormat format) {
        this.data = data;
        this.format = format;
    }

    public AudioFormat format() {
        return this.format;
    }

    /**
     * Only drops the data, since this stub has no OpenAL buffer to delete.
     */
    public void discardAlBuffer() {
        this.data = null;
    }
}
