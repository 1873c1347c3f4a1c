// Stand-in for the game's client class Tooltip (plain).
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Tooltip {
    private final Component message;

    private Tooltip(final Component message) {
        this.message = message;
    }

    /**
     * Keeps only the message, while the game's tooltip also carries an optional narration.
     */
    public static Tooltip create(final Component message) {
        return new Tooltip(message);
    }

    public Component message() {
        return this.message;
    }
}
