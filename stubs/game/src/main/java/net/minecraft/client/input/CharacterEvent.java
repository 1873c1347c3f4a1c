// Stand-in for the game's client class CharacterEvent (plain).
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
}
