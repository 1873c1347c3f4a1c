// Stand-in for the game's client class SoundManager (plain).
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final SoundEngine soundEngine = new SoundEngine();
    private final List<SoundInstance> played = new ArrayList<>();

    public void play(final SoundInstance sound) {
        this.soundEngine.play(sound);
    }

    public void playDelayed(final SoundInstance sound, final int delay) {
        this.soundEngine.playDelayed(sound, delay);
    }

    public void stop() {
        this.soundEngine.stopAll();
    }
}
