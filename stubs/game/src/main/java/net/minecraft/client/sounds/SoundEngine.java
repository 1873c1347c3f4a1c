// Stand-in for the game's client class SoundEngine (plain).
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Library;
import com.mojang.blaze3d.audio.ListenerTransform;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3fc;

public class SoundEngine {
    private final Library library = new Library();
    private final ChannelAccess channelAccess = new ChannelAccess(this.library);
    private final List<SoundInstance> instances = new ArrayList<>();
    private final Map<SoundInstance, Integer> queuedSounds = new HashMap<>();
    private ListenerTransform listenerTransform = ListenerTransform.INITIAL;
    private boolean loaded;

    /**
     * Only records it; the game starts playback on a channel.
     */
    public void play(final SoundInstance sound) {
        this.instances.add(sound);
    }

    public void playDelayed(final SoundInstance sound, final int delay) {
        this.queuedSounds.put(sound, delay);
    }

    public void stopAll() {
        this.instances.clear();
        this.queuedSounds.clear();
        this.channelAccess.clear();
    }

    /**
     * Empty; the game updates and starts queued sounds here.
     */
    public void tick(final boolean paused) {
    }

    public void pauseAllExcept(final net.minecraft.sounds.SoundSource... exceptions) {
    }

    public void resume() {
    }

    public void destroy() {
        this.stopAll();
        this.loaded = false;
    }

    /**
     * Ignores the category, which the game uses to scale volume.
     */
    private float calculateVolume(final float volume, final net.minecraft.sounds.SoundSource category) {
        return Math.clamp(volume, 0.0F, 1.0F);
    }

    public ListenerTransform getListenerTransform() {
        return this.listenerTransform;
    }

    public void updateSource(final Camera camera) {
        final Vector3fc forwards = camera.forwardVector();
        this.listenerTransform = new ListenerTransform(camera.position(), new Vec3(forwards.x(), forwards.y(), forwards.z()), ListenerTransform.INITIAL.up());
    }
}
