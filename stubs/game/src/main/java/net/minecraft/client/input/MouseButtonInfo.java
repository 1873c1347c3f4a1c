// Stand-in for the game's client class MouseButtonInfo (plain).
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}
