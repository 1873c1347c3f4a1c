// Stand-in for the game's record net.minecraft.server.packs.metadata.MetadataSectionType.
package net.minecraft.server.packs.metadata;

public record MetadataSectionType<T>() {

}
