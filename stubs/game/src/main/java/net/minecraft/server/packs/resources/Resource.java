// Stand-in for the game's class net.minecraft.server.packs.resources.Resource.
package net.minecraft.server.packs.resources;

public class Resource {

}
