// Stand-in for the game's client class RenderSetup (plain).
package net.minecraft.client.renderer.rendertype;

public final class RenderSetup {
}
