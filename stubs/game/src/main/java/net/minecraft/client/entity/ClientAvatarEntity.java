// Stand-in for the game's client class ClientAvatarEntity (plain).
package net.minecraft.client.entity;

public interface ClientAvatarEntity {
}
