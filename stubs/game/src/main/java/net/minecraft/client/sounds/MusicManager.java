// Stand-in for the game's client class MusicManager (plain).
package net.minecraft.client.sounds;

import org.jspecify.annotations.Nullable;

public class MusicManager {
    private @Nullable String currentMusicTranslationKey;

    /**
     * Empty, where the game's tick starts music.
     */
    public void tick() {
    }

    public void stopPlaying() {
        this.currentMusicTranslationKey = null;
    }

    public @Nullable String getCurrentMusicTranslationKey() {
        return this.currentMusicTranslationKey;
    }
}
