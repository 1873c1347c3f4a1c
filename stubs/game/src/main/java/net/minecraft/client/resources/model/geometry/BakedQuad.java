// Stand-in for the game's client class BakedQuad (plain).
package net.minecraft.client.resources.model.geometry;

public record BakedQuad() {
}
