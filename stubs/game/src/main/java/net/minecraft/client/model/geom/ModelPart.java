// Stand-in for the game's client class ModelPart (plain).
package net.minecraft.client.model.geom;

public class ModelPart {
}
