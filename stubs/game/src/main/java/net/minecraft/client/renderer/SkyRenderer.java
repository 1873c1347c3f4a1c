// Stand-in for the game's client class SkyRenderer (plain).
package net.minecraft.client.renderer;

public class SkyRenderer {
}
