// Stand-in for the game's client class AudioStream (plain).
package net.minecraft.client.sounds;

public interface AudioStream extends AutoCloseable {
}
