// Stand-in for the game's client class HumanoidArmorLayer (plain).
package net.minecraft.client.renderer.entity.layers;

public class HumanoidArmorLayer {
}
