// Stand-in for the game's client class ClientWaypointManager (plain): the waypoints the server tracks for the locator bar.
package net.minecraft.client.waypoints;

public class ClientWaypointManager {
    public boolean hasWaypoints() {
        return false;
    }
}
