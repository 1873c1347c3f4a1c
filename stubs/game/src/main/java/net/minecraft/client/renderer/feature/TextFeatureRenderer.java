// Stand-in for the game's client class TextFeatureRenderer (plain).
package net.minecraft.client.renderer.feature;

public class TextFeatureRenderer {
}
