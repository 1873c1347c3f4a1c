// Stand-in for the game's client class ItemModelResolver (plain).
package net.minecraft.client.renderer.item;

public class ItemModelResolver {
}
