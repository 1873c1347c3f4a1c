// Stand-in for the game's client class ActiveTextCollector (plain).
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public interface ActiveTextCollector {
    void accept(TextAlignment alignment, int x, int y, Component text);
}
