// Stand-in for the game's client class Sheets (plain).
package net.minecraft.client.renderer;

public final class Sheets {
}
