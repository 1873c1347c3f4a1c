// Stand-in for the game's interface net.minecraft.server.packs.resources.IoSupplier.
package net.minecraft.server.packs.resources;

public interface IoSupplier<T> {

}
