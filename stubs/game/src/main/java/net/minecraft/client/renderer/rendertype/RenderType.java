// Stand-in for the game's client class RenderType (plain).
package net.minecraft.client.renderer.rendertype;

public class RenderType {
}
