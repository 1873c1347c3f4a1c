// Stand-in for the game's class net.minecraft.network.chat.TextColor.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(final int value, final String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    public static TextColor fromRgb(final int rgb) {
        return new TextColor(rgb, null);
    }

    public static TextColor fromLegacyFormat(final ChatFormatting formatting) {
        return formatting.isColor() ? new TextColor(formatting.getColor(), formatting.getName()) : null;
    }

    public int getValue() {
        return this.value;
    }

    public String serialize() {
        return this.name != null ? this.name : String.format(java.util.Locale.ROOT, "#%06X", this.value);
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof TextColor color && color.value == this.value;
    }

    @Override
    public int hashCode() {
        return this.value;
    }

    @Override
    public String toString() {
        return serialize();
    }
}
