// Stand-in for the game's interface net.minecraft.server.packs.resources.ResourceMetadata.
package net.minecraft.server.packs.resources;

public interface ResourceMetadata {

}
