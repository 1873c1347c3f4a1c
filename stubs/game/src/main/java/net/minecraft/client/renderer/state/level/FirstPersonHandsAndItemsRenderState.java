// Stand-in for the game's client class FirstPersonHandsAndItemsRenderState (plain).
package net.minecraft.client.renderer.state.level;

public class FirstPersonHandsAndItemsRenderState {
}
