// Stand-in for the game's client class ArmorModelSet (plain).
package net.minecraft.client.renderer.entity;

public record ArmorModelSet<T>() {
}
