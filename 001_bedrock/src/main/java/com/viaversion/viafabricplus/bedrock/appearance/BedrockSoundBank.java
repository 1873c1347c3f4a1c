/*
 * Parses just enough of an FSB5 bank header to find the first sample's data, and copies it out as
 * PCM with its rate and channel count. Banks with no samples, banks that are not 16-bit PCM, and
 * banks whose offsets point past the byte array are rejected. Any buffer underflow or bad index
 * hit while parsing is rewrapped as an IOException.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads the first sample of an FMOD sound bank (FSB5) that holds 16-bit PCM.
 */
final class BedrockSoundBank {
    private static final int[] FREQUENCIES = {4000, 8000, 11000, 11025, 16000, 22050, 24000, 32000, 44100, 48000, 96000};
    private static final int MODE_PCM16 = 2;

    private BedrockSoundBank() {
    }

    static Audio read(final byte[] bytes) throws IOException {
        try {
            final ByteBuffer input = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            if (input.getInt() != 0x35425346) throw new IOException("Not a sound bank");
            final int version = input.getInt();
            final int samples = input.getInt();
            final int headers = input.getInt();
            final int names = input.getInt();
            final int data = input.getInt();
            final int mode = input.getInt();
            if (samples < 1 || mode != MODE_PCM16) throw new IOException("Unsupported sound bank encoding");
            // Version 0 has four more header bytes before the 32 bytes of hashes.
            final int headerSize = version == 0 ? 0x40 : 0x3C;
            input.position(headerSize);
            final long bits = input.getLong();
            // The 64-bit sample header packs its fields into bits. Bit 0 says extra chunks follow,
            // bits 1 to 4 index FREQUENCIES (8 gives 44100), bit 5 adds a second channel, and bits
            // 7 to 33 give the data offset in 32-byte units.
            final int frequency = (int) (bits >>> 1 & 0xF);
            final int channels = (int) (bits >>> 5 & 0x1) + 1;
            final long offset = (bits >>> 7 & 0x7FFFFFFL) * 32L;
            if (frequency >= FREQUENCIES.length) throw new IOException("Unsupported sound bank rate");
            // The sample runs to the next sample's offset, or to the end of the data.
            long end = data;
            if (samples > 1) {
                boolean chunks = (bits & 1L) != 0L;
                // Each chunk header's low bit says another chunk follows, and bits 1 to 24 hold
                // its size. The loop skips the chunks to reach the second sample's header.
                while (chunks) {
                    final int chunk = input.getInt();
                    chunks = (chunk & 1) != 0;
                    input.position(input.position() + (chunk >>> 1 & 0xFFFFFF));
                }
                end = (input.getLong() >>> 7 & 0x7FFFFFFL) * 32L;
            }
            final long start = (long) headerSize + headers + names + offset;
            final long length = end - offset;
            if (offset < 0 || length < 0 || start + length > bytes.length) throw new IOException("Truncated sound bank");
            // The length is rounded down to whole frames, so 1001 bytes of stereo keeps 1000.
            final byte[] pcm = new byte[(int) length / (2 * channels) * 2 * channels];
            System.arraycopy(bytes, (int) start, pcm, 0, pcm.length);
            return new Audio(pcm, FREQUENCIES[frequency], channels);
        } catch (final RuntimeException invalid) {
            throw new IOException("Invalid sound bank", invalid);
        }
    }

    /**
     * Signed 16-bit little-endian PCM.
     */
    record Audio(byte[] pcm, int sampleRate, int channels) {
    }
}
