// Stand-in for the game's client class ItemTransform (plain).
package net.minecraft.client.resources.model.cuboid;

public record ItemTransform() {
}
