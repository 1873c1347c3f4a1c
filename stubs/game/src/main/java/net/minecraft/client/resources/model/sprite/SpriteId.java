// Stand-in for the game's client class SpriteId (plain).
package net.minecraft.client.resources.model.sprite;

public record SpriteId() {
}
