package com.viaversion.viafabricplus.bedrock.appearance;

import com.mojang.blaze3d.audio.ListenerTransform;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.SoundPlaybackMessage;
import net.draberia.viabedrock.protocol.model.Position3f;

/**
 * The captions of the Bedrock sounds heard lately: the translated "subtitles." text of the event
 * and where it came from relative to the listener. Only the newest captions are kept.
 */
final class BedrockSoundCaptions {
    private static final int MAX_CAPTIONS = 16;
    private static final Deque<Caption> CAPTIONS = new ArrayDeque<>();

    private BedrockSoundCaptions() {
    }

    static void accept(
        final BedrockResourceLibrary resources,
        final BedrockResourceLibrary.LevelSound sound,
        final Position3f source,
        final ListenerTransform listener
    ) {
        add(caption(resources, sound.name()), source, listener);
    }

    static void accept(final SoundPlaybackMessage.Play play, final ListenerTransform listener) {
        final BedrockResourceLibrary resources;
        try {
            resources = BedrockServerResources.library();
        } catch (final java.io.IOException unavailable) {
            return;
        }
        final var position = play.sound().positionEighths();
        add(caption(resources, play.sound().name()),
            new Position3f(position.x() / 8F, position.y() / 8F, position.z() / 8F), listener);
    }

    static synchronized void clear() {
        CAPTIONS.clear();
    }

    private static synchronized void add(final String text, final Position3f source, final ListenerTransform listener) {
        // Events without a caption text stay silent on screen.
        if (text == null || text.isBlank()) return;
        final Vec3 offset = new Vec3(source.x(), source.y(), source.z()).subtract(listener.position());
        CAPTIONS.removeIf(caption -> caption.text.equals(text));
        CAPTIONS.addLast(new Caption(text, offset, System.nanoTime()));
        while (CAPTIONS.size() > MAX_CAPTIONS) CAPTIONS.removeFirst();
    }

    /**
     * Null when the packs have no text for the event: the translation then answers the key itself.
     * Pack locales are written like "en_US", the game's like "en_us".
     */
    private static String caption(final BedrockResourceLibrary resources, final String event) {
        final Minecraft minecraft = Minecraft.getInstance();
        final String code = minecraft == null ? "en_us" : minecraft.options.languageCode;
        final int split = code.indexOf('_');
        final String locale = split < 0 ? code : code.substring(0, split) + code.substring(split).toUpperCase(java.util.Locale.ROOT);
        final String key = "subtitles." + event;
        final String text = resources.translate(key, locale);
        return key.equals(text) ? null : text;
    }

    private record Caption(String text, Vec3 offset, long heardAt) {
    }
}
