// Stand-in for the game's client interface FiniteAudioStream (plain).
package net.minecraft.client.sounds;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface FiniteAudioStream extends AudioStream {
    ByteBuffer readAll() throws IOException;
}
