// Stand-in for the game's client class SimpleSoundInstance (plain).
package net.minecraft.client.resources.sounds;

public class SimpleSoundInstance implements SoundInstance {
}
