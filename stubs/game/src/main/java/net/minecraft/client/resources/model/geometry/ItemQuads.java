// Stand-in for the game's client class ItemQuads (plain).
package net.minecraft.client.resources.model.geometry;

public record ItemQuads() {
}
