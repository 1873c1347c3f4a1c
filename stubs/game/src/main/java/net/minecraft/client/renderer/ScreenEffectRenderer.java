// Stand-in for the game's client class ScreenEffectRenderer (plain).
package net.minecraft.client.renderer;

public class ScreenEffectRenderer {
}
