// Stand-in for the game's client class TranslucentFeatureRenderPhase (plain).
package net.minecraft.client.renderer.feature.phase;

public class TranslucentFeatureRenderPhase {
}
