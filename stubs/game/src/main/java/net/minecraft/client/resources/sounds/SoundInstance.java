// Stand-in for the game's client class SoundInstance (plain).
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
}
