// Stand-in for the game's client class EquipmentLayerRenderer (plain).
package net.minecraft.client.renderer.entity.layers;

public class EquipmentLayerRenderer {
}
