// Stand-in for the game's client class FogData (plain).
package net.minecraft.client.renderer.fog;

public class FogData {
}
