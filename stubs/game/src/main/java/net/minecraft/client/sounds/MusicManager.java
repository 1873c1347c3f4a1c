// Stand-in for the game's client class MusicManager (plain).
package net.minecraft.client.sounds;

import net.minecraft.sounds.Music;
import org.jspecify.annotations.Nullable;

public class MusicManager {
    private @Nullable Music currentMusic;

    public void tick() {
    }

    public void startPlaying(final Music music) {
        this.currentMusic = music;
    }

    public void stopPlaying() {
        this.currentMusic = null;
    }

    public @Nullable String getCurrentMusicTranslationKey() {
        return this.currentMusic == null ? null : "music." + this.currentMusic.sound().value().location().getPath();
    }
}
