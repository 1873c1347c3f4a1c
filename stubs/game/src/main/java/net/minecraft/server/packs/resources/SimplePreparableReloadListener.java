// Stand-in for the game's class net.minecraft.server.packs.resources.SimplePreparableReloadListener.
package net.minecraft.server.packs.resources;

public abstract class SimplePreparableReloadListener<T> {

}
