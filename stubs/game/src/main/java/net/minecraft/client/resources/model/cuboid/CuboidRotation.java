// Stand-in for the game's client class CuboidRotation (plain).
package net.minecraft.client.resources.model.cuboid;

public record CuboidRotation() {
}
