// Stand-in for the game's client class MapRenderer (plain).
package net.minecraft.client.renderer;

public class MapRenderer {
}
