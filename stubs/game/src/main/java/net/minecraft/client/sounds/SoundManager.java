// Stand-in for the game's client class SoundManager (plain).
package net.minecraft.client.sounds;

public class SoundManager {
}
