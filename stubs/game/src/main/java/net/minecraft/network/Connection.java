// Stand-in for the game's class net.minecraft.network.Connection.
package net.minecraft.network;

public class Connection {

}
