// Stand-in for the game's client class DownloadedPackSource (plain).
package net.minecraft.client.resources.server;

public class DownloadedPackSource {
}
