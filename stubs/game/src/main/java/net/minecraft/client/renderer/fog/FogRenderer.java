// Stand-in for the game's client class FogRenderer (plain).
package net.minecraft.client.renderer.fog;

public class FogRenderer {
}
