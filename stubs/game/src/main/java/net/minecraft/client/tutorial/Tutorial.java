// Stand-in for the game's client class Tutorial (plain).
package net.minecraft.client.tutorial;

import net.minecraft.client.player.ClientInput;

public class Tutorial {
    public void onInput(final ClientInput input) {
    }
}
