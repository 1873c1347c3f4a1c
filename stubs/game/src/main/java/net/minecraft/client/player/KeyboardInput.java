// Stand-in for the game's client class KeyboardInput (plain): the player's keys read each tick.
package net.minecraft.client.player;

public class KeyboardInput extends ClientInput {
    @Override
    public void tick() {
    }
}
