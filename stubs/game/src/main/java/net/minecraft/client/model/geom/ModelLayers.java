// Stand-in for the game's client class ModelLayers (plain).
package net.minecraft.client.model.geom;

public final class ModelLayers {
}
