// Stand-in for the game's interface net.minecraft.network.HashedStack.
package net.minecraft.network;

public interface HashedStack {

}
