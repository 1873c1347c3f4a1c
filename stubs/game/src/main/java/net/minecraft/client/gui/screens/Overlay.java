// Stand-in for the game's client class Overlay (plain).
package net.minecraft.client.gui.screens;

public abstract class Overlay {
}
