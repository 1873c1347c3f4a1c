// Stand-in for the game's client class LevelRenderer (plain).
package net.minecraft.client.renderer;

public class LevelRenderer {
}
