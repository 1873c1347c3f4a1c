// Stand-in for the game's interface net.minecraft.server.packs.PackResources.
package net.minecraft.server.packs;

public interface PackResources {

}
