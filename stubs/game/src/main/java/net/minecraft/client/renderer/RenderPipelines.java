// Stand-in for the game's client class RenderPipelines (plain).
package net.minecraft.client.renderer;

public final class RenderPipelines {
}
