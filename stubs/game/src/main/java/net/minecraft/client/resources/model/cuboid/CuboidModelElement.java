// Stand-in for the game's client class CuboidModelElement (plain).
package net.minecraft.client.resources.model.cuboid;

public record CuboidModelElement() {
}
