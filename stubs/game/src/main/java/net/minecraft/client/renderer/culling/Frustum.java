// Stand-in for the game's client class Frustum (plain).
package net.minecraft.client.renderer.culling;

public class Frustum {
}
