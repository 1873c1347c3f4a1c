// Stand-in for the game's client class Model (plain).
package net.minecraft.client.model;

public abstract class Model<S> {
}
