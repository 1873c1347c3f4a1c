// Stand-in for the game's client class LoadingDotsText (plain).
package net.minecraft.client.gui.screens;

public class LoadingDotsText {
    private static final String[] FRAMES = {"O o o", "o O o", "o o O", "o O o"};

    public static String get(final long millis) {
        return FRAMES[(int) (millis / 300L % FRAMES.length)];
    }
}
