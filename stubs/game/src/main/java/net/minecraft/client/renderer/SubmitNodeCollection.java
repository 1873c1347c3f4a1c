// Stand-in for the game's client class SubmitNodeCollection (plain).
package net.minecraft.client.renderer;

public class SubmitNodeCollection implements SubmitNodeCollector {
}
