/*
 * Turns a pack sound file into a BedrockSoundBank.Audio by checking its first four bytes. Sound
 * banks go to BedrockSoundBank, Ogg goes to the game's JOrbis decoder, and anything else goes to
 * Java Sound with conversion to signed little-endian 16-bit samples. Decoded PCM is capped at 64
 * MiB in both decoding paths.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import net.minecraft.client.sounds.JOrbisAudioStream;

/**
 * Decodes a pack sound file into 16-bit PCM: sound banks, Ogg Vorbis through the game's decoder
 * and the formats Java Sound reads (WAV).
 */
final class BedrockSoundFile {
    private static final int MAX_PCM_BYTES = 64 * 1024 * 1024;

    private BedrockSoundFile() {
    }

    static BedrockSoundBank.Audio read(final byte[] bytes) throws IOException {
        // A null input fails with an IOException rather than a NullPointerException in the checks
        // below.
        if (bytes == null) throw new IOException("Missing sound file");
        if (bytes.length >= 4 && bytes[0] == 'F' && bytes[1] == 'S' && bytes[2] == 'B' && bytes[3] == '5') {
            return BedrockSoundBank.read(bytes);
        }
        if (bytes.length >= 4 && bytes[0] == 'O' && bytes[1] == 'g' && bytes[2] == 'g' && bytes[3] == 'S') {
            try (JOrbisAudioStream ogg = new JOrbisAudioStream(new ByteArrayInputStream(bytes))) {
                // Asking for one byte past the cap tells a result that exactly fills the cap from
                // an oversized one.
                final ByteBuffer decoded = ogg.read(MAX_PCM_BYTES + 1);
                if (decoded.remaining() > MAX_PCM_BYTES) throw new IOException("Sound file too large");
                final byte[] data = new byte[decoded.remaining()];
                decoded.get(data);
                return new BedrockSoundBank.Audio(data, (int) ogg.getFormat().getSampleRate(), ogg.getFormat().getChannels());
            }
        }
        try (AudioInputStream source = AudioSystem.getAudioInputStream(new ByteArrayInputStream(bytes))) {
            final AudioFormat original = source.getFormat();
            // The source's rate and channel count are kept; only the sample encoding changes.
            final AudioFormat target = new AudioFormat(original.getSampleRate(), 16, original.getChannels(), true, false);
            try (AudioInputStream pcm = AudioSystem.getAudioInputStream(target, source)) {
                final byte[] data = pcm.readNBytes(MAX_PCM_BYTES + 1);
                if (data.length > MAX_PCM_BYTES) throw new IOException("Sound file too large");
                return new BedrockSoundBank.Audio(data, (int) target.getSampleRate(), target.getChannels());
            }
        } catch (final UnsupportedAudioFileException | IllegalArgumentException unsupported) {
            throw new IOException("Unsupported sound file", unsupported);
        }
    }
}
