// Stand-in for the game's client class RenderTypes (plain).
package net.minecraft.client.renderer.rendertype;

public final class RenderTypes {
}
