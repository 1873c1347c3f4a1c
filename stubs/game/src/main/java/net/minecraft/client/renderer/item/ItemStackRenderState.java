// Stand-in for the game's client class ItemStackRenderState (plain).
package net.minecraft.client.renderer.item;

public class ItemStackRenderState {
}
