// Stand-in for the game's enum net.minecraft.server.packs.PackType.
package net.minecraft.server.packs;

public enum PackType {
    ;
}
