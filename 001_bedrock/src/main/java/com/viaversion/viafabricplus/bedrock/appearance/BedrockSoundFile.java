package com.viaversion.viafabricplus.bedrock.appearance;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Decodes a pack sound file into 16-bit PCM: sound banks and the formats Java Sound reads (WAV).
 */
final class BedrockSoundFile {
    private static final int MAX_PCM_BYTES = 64 * 1024 * 1024;

    private BedrockSoundFile() {
    }

    static BedrockSoundBank.Audio read(final byte[] bytes) throws IOException {
        if (bytes == null) throw new IOException("Missing sound file");
        if (bytes.length >= 4 && bytes[0] == 'F' && bytes[1] == 'S' && bytes[2] == 'B' && bytes[3] == '5') {
            return BedrockSoundBank.read(bytes);
        }
        try (AudioInputStream source = AudioSystem.getAudioInputStream(new ByteArrayInputStream(bytes))) {
            final AudioFormat original = source.getFormat();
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
