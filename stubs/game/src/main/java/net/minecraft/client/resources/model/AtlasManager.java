// Stand-in for the game's client class AtlasManager (plain).
package net.minecraft.client.resources.model;

public class AtlasManager {
}
