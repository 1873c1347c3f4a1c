// Stand-in for the game's client class MusicManager (plain).
package net.minecraft.client.sounds;

public class MusicManager {
}
