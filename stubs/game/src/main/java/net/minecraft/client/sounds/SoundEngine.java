// Stand-in for the game's client class SoundEngine (plain).
package net.minecraft.client.sounds;

public class SoundEngine {
}
