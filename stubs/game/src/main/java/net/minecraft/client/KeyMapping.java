// Stand-in for the game's client class KeyMapping (plain).
package net.minecraft.client;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * Counts presses for consumeClick and matches events on its default key only.
 */
public class KeyMapping {
    private final String name;
    private final int defaultKey;
    private final Category category;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(final String name, final int defaultKey, final Category category) {
        this.name = name;
        this.defaultKey = defaultKey;
        this.category = category;
    }

    public String getName() {
        return this.name;
    }

    public boolean isDown() {
        return this.isDown;
    }

    public void setDown(final boolean down) {
        if (down && !this.isDown) this.clickCount++;
        this.isDown = down;
    }

    public Component getTranslatedKeyMessage() {
        if (this.defaultKey >= 33 && this.defaultKey <= 126) return Component.literal(Character.toString((char) this.defaultKey));
        return Component.translatable("key.keyboard.unknown");
    }

    /**
     * Does nothing in this stub, unlike the game, which updates every mapping's key.
     */
    public static void setAll() {
    }

    public boolean consumeClick() {
        if (this.clickCount == 0) return false;
        this.clickCount--;
        return true;
    }

    public boolean matches(final KeyEvent event) {
        return event.key() == this.defaultKey;
    }

    public record Category(String id) {
        public static final Category MOVEMENT = new Category("movement");
        public static final Category GAMEPLAY = new Category("gameplay");
        public static final Category INVENTORY = new Category("inventory");
        public static final Category MULTIPLAYER = new Category("multiplayer");
    }
}
