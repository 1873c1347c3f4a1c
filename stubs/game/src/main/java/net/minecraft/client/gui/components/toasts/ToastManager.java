// Stand-in for the game's client class ToastManager (plain).
package net.minecraft.client.gui.components.toasts;

public class ToastManager {
}
