// Stand-in for the game's client class JOrbisAudioStream (plain): the game decodes Ogg Vorbis here;
// the stand-in has no decoder and refuses every stream.
package net.minecraft.client.sounds;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;

public class JOrbisAudioStream implements FiniteAudioStream {
    public JOrbisAudioStream(final InputStream input) throws IOException {
        throw new IOException("The stand-in has no Ogg Vorbis decoder");
    }

    @Override
    public AudioFormat getFormat() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ByteBuffer read(final int bytes) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ByteBuffer readAll() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void close() {
    }
}
