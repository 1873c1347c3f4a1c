// Stand-in for the game's client class BindGroupLayouts (plain).
package net.minecraft.client.renderer;

public final class BindGroupLayouts {
}
