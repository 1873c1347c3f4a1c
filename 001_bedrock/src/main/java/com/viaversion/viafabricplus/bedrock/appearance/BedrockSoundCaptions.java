package com.viaversion.viafabricplus.bedrock.appearance;

import com.mojang.blaze3d.audio.ListenerTransform;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.settings.base.CaptionPosition;
import com.viaversion.viafabricplus.bedrock.settings.impl.BedrockSettings;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.SoundPlaybackMessage;
import net.draberia.viabedrock.protocol.model.Position3f;

/**
 * The captions of the Bedrock sounds heard lately: the translated "subtitles." text of the event
 * and where it came from relative to the listener. Only the newest captions are kept, and the HUD
 * shows them as the captions settings say.
 */
public final class BedrockSoundCaptions {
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
        add(resources, sound.name(), source, listener);
    }

    static void accept(final SoundPlaybackMessage.Play play, final ListenerTransform listener) {
        final BedrockResourceLibrary resources;
        try {
            resources = BedrockServerResources.library();
        } catch (final java.io.IOException unavailable) {
            return;
        }
        final var position = play.sound().positionEighths();
        add(resources, play.sound().name(),
            new Position3f(position.x() / 8F, position.y() / 8F, position.z() / 8F), listener);
    }

    static synchronized void clear() {
        CAPTIONS.clear();
    }

    private static synchronized void add(final BedrockResourceLibrary resources, final String event, final Position3f source, final ListenerTransform listener) {
        final String text = caption(resources, event);
        // Events without a caption text stay silent on screen, and so do the ones the settings hide.
        if (text == null || text.isBlank() || hidden(resources.soundDefinition(event), source)) return;
        final Vec3 offset = new Vec3(source.x(), source.y(), source.z()).subtract(listener.position());
        CAPTIONS.removeIf(caption -> caption.text.equals(text));
        CAPTIONS.addLast(new Caption(text, offset, System.nanoTime()));
        while (CAPTIONS.size() > MAX_CAPTIONS) CAPTIONS.removeFirst();
    }

    /**
     * The player's own sounds are the ones heard from inside its box; ambient ones are those of the
     * "ambient" category in the sound definitions.
     */
    private static boolean hidden(final BedrockSoundEvent definition, final Position3f source) {
        final BedrockSettings settings = ViaFabricPlusBedrock.impl().settings();
        final LocalPlayer player = Minecraft.getInstance().player;
        return settings.hideAmbientCaptions().isActive() && definition != null && "ambient".equals(definition.category())
            || settings.hideOwnCaptions().isActive() && player != null && player.getBoundingBox().contains(source.x(), source.y(), source.z());
    }

    /**
     * With captions on, draws the captions heard within the chosen duration in the chosen corner,
     * the oldest nearest the corner, each on a dark line.
     */
    public static synchronized void draw(final GuiGraphicsExtractor graphics) {
        final BedrockSettings settings = ViaFabricPlusBedrock.impl().settings();
        if (!settings.captions().isActive()) return;
        final long shown = switch (settings.captionDuration().value()) {
            case ONE_AND_A_HALF_SECONDS -> 1_500_000_000L;
            case THREE_SECONDS -> 3_000_000_000L;
            case FIVE_SECONDS -> 5_000_000_000L;
        };
        final CaptionPosition position = settings.captionPosition().value();
        final boolean right = position == CaptionPosition.TOP_RIGHT || position == CaptionPosition.BOTTOM_RIGHT;
        final boolean bottom = position == CaptionPosition.BOTTOM_LEFT || position == CaptionPosition.BOTTOM_RIGHT;
        final Font font = Minecraft.getInstance().font;
        final long now = System.nanoTime();
        int line = 0;
        for (final Caption caption : CAPTIONS) {
            if (now - caption.heardAt > shown) continue;
            final int width = font.width(caption.text);
            final int x = right ? graphics.guiWidth() - width - 4 : 4;
            final int y = bottom ? graphics.guiHeight() - 4 - (line + 1) * (font.lineHeight + 2) : 4 + line * (font.lineHeight + 2);
            graphics.fill(x - 2, y - 1, x + width + 2, y + font.lineHeight + 1, 0x80000000);
            graphics.text(font, caption.text, x, y, 0xFFFFFFFF);
            line++;
        }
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
