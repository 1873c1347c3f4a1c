// Stand-in for the game's client class TextAlignment (plain).
package net.minecraft.client.gui;

public enum TextAlignment {
    LEFT,
    CENTER,
    RIGHT
}
