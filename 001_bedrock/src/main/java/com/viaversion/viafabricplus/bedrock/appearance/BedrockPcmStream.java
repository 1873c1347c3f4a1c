package com.viaversion.viafabricplus.bedrock.appearance;

import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

/**
 * Streams decoded PCM from a start second, repeating it a number of extra times (negative loops
 * repeat forever).
 */
final class BedrockPcmStream implements AudioStream {
    private final AudioFormat format;
    private final int startFrame;
    private final int loops;
    private byte[] pcm;
    private int cursor;
    private int played;

    BedrockPcmStream(final byte[] pcm, final AudioFormat format, final int loops, final float startSeconds) {
        this.pcm = pcm;
        this.format = format;
        this.loops = loops;
        final int frames = pcm.length / format.getFrameSize();
        // A start past the end begins at the end of the first pass.
        this.startFrame = Math.min(frames, Math.max(0, (int) (startSeconds * format.getSampleRate())));
        this.cursor = this.startFrame * format.getFrameSize();
    }

    /**
     * The loops still to come once playback stands sampleOffset frames after the start.
     */
    int remainingLoops(final int sampleOffset) {
        if (loops < 0) return loops;
        final int frames = Math.max(1, pcm == null ? 1 : pcm.length / format.getFrameSize());
        final int passes = (startFrame + Math.max(0, sampleOffset)) / frames;
        return Math.max(0, loops - passes);
    }

    @Override
    public AudioFormat getFormat() {
        return format;
    }

    @Override
    public ByteBuffer read(final int bytes) {
        if (bytes < 0) throw new IllegalArgumentException("Negative PCM buffer size");
        final int frameSize = format.getFrameSize();
        final int wanted = bytes / frameSize * frameSize;
        final ByteBuffer buffer = ByteBuffer.allocateDirect(wanted);
        while (pcm != null && buffer.hasRemaining()) {
            if (cursor >= pcm.length) {
                // Each pass after the first starts at the beginning.
                if (loops >= 0 && played >= loops || pcm.length == 0) break;
                played++;
                cursor = 0;
            }
            final int count = Math.min(buffer.remaining(), pcm.length - cursor);
            buffer.put(pcm, cursor, count);
            cursor += count;
        }
        return buffer.flip();
    }

    @Override
    public void close() {
        pcm = null;
    }
}
