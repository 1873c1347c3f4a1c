package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import net.draberia.viabedrock.api.resourcepack.ui.UiFactoryInstances;

/**
 * The recent chat messages and the title state (text, subtitle and fade times in ticks) the
 * native HUD is drawn from.
 */
public final class HudTextStorage implements StorableObject {

    /**
     * As many messages as the chat inputs carry.
     */
    private static final int CHAT_MESSAGES = 64;
    private static final int FADE_IN = 10;
    private static final int STAY = 70;
    private static final int FADE_OUT = 20;

    private final Deque<UiFactoryInstances.Instance> chat = new ArrayDeque<>();
    private long lastMessage;
    private String title = "";
    private String subtitle = "";
    private int fadeIn = FADE_IN;
    private int stay = STAY;
    private int fadeOut = FADE_OUT;

    /**
     * Adds a message as a new chat item, dropping the oldest past the cap; returns the messages
     * oldest first.
     */
    public List<UiFactoryInstances.Instance> addChat(final String text) {
        final JsonObject properties = new JsonObject();
        properties.addProperty("#chat_text", text);
        this.chat.addLast(new UiFactoryInstances.Instance(++this.lastMessage, properties));
        if (this.chat.size() > CHAT_MESSAGES) this.chat.removeFirst();
        return List.copyOf(this.chat);
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public void setSubtitle(final String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTimes(final int fadeIn, final int stay, final int fadeOut) {
        this.fadeIn = fadeIn;
        this.stay = stay;
        this.fadeOut = fadeOut;
    }

    /**
     * Clears the texts; a reset also puts the fade times back to their defaults.
     */
    public void clearTitle(final boolean reset) {
        this.title = "";
        this.subtitle = "";
        if (reset) this.setTimes(FADE_IN, STAY, FADE_OUT);
    }

    public String title() {
        return this.title;
    }

    public String subtitle() {
        return this.subtitle;
    }

    public int fadeIn() {
        return this.fadeIn;
    }

    public int stay() {
        return this.stay;
    }

    public int fadeOut() {
        return this.fadeOut;
    }

}
