// Stand-in for the game's client class PartPose (plain).
package net.minecraft.client.model.geom;

public record PartPose() {
}
