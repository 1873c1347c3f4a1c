// Stand-in for the game's client class NarrationElementOutput (plain).
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
