// Stand-in for the game's client class CuboidFace (plain).
package net.minecraft.client.resources.model.cuboid;

public record CuboidFace() {
}
