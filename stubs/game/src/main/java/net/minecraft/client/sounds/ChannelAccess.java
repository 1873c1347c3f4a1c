// Stand-in for the game's client class ChannelAccess (plain).
package net.minecraft.client.sounds;

public class ChannelAccess {
}
