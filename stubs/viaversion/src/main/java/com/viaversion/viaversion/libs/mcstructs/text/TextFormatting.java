// Working replacement of the text library's TextFormatting: a named colour, an RGB colour or a style flag, with its section-sign code.
package com.viaversion.viaversion.libs.mcstructs.text;

import java.util.Locale;

public final class TextFormatting {

    public static final TextFormatting BLACK = new TextFormatting("black", '0', 0x000000);
    public static final TextFormatting DARK_BLUE = new TextFormatting("dark_blue", '1', 0x0000AA);
    public static final TextFormatting DARK_GREEN = new TextFormatting("dark_green", '2', 0x00AA00);
    public static final TextFormatting DARK_AQUA = new TextFormatting("dark_aqua", '3', 0x00AAAA);
    public static final TextFormatting DARK_RED = new TextFormatting("dark_red", '4', 0xAA0000);
    public static final TextFormatting DARK_PURPLE = new TextFormatting("dark_purple", '5', 0xAA00AA);
    public static final TextFormatting GOLD = new TextFormatting("gold", '6', 0xFFAA00);
    public static final TextFormatting GRAY = new TextFormatting("gray", '7', 0xAAAAAA);
    public static final TextFormatting DARK_GRAY = new TextFormatting("dark_gray", '8', 0x555555);
    public static final TextFormatting BLUE = new TextFormatting("blue", '9', 0x5555FF);
    public static final TextFormatting GREEN = new TextFormatting("green", 'a', 0x55FF55);
    public static final TextFormatting AQUA = new TextFormatting("aqua", 'b', 0x55FFFF);
    public static final TextFormatting RED = new TextFormatting("red", 'c', 0xFF5555);
    public static final TextFormatting LIGHT_PURPLE = new TextFormatting("light_purple", 'd', 0xFF55FF);
    public static final TextFormatting YELLOW = new TextFormatting("yellow", 'e', 0xFFFF55);
    public static final TextFormatting WHITE = new TextFormatting("white", 'f', 0xFFFFFF);
    public static final TextFormatting OBFUSCATED = new TextFormatting("obfuscated", 'k', -1);
    public static final TextFormatting BOLD = new TextFormatting("bold", 'l', -1);
    public static final TextFormatting STRIKETHROUGH = new TextFormatting("strikethrough", 'm', -1);
    public static final TextFormatting UNDERLINE = new TextFormatting("underlined", 'n', -1);
    public static final TextFormatting ITALIC = new TextFormatting("italic", 'o', -1);
    public static final TextFormatting RESET = new TextFormatting("reset", 'r', -1);

    public static final char COLOR_CHAR = '\u00A7';
    private static final TextFormatting[] ALL = {BLACK, DARK_BLUE, DARK_GREEN, DARK_AQUA, DARK_RED, DARK_PURPLE, GOLD, GRAY, DARK_GRAY, BLUE,
        GREEN, AQUA, RED, LIGHT_PURPLE, YELLOW, WHITE, OBFUSCATED, BOLD, STRIKETHROUGH, UNDERLINE, ITALIC, RESET};

    private final String name;
    private final char code;
    private final int rgbValue;
    private final boolean color;

    private TextFormatting(final String name, final char code, final int rgbValue) {
        this.name = name;
        this.code = code;
        this.rgbValue = rgbValue;
        this.color = rgbValue != -1;
    }

    /** An RGB colour. */
    public TextFormatting(final int rgbValue) {
        this.name = null;
        this.code = 0;
        this.rgbValue = rgbValue & 0xFFFFFF;
        this.color = true;
    }

    /** The named formatting of a section-sign code (case-insensitive), or null. */
    public static TextFormatting getByCode(final char code) {
        final char lower = Character.toLowerCase(code);
        for (final TextFormatting formatting : ALL) {
            if (formatting.code == lower) {
                return formatting;
            }
        }
        return null;
    }

    /** The named formatting of a name, or null. */
    public static TextFormatting getByName(final String name) {
        final String lower = name.toLowerCase(Locale.ROOT);
        for (final TextFormatting formatting : ALL) {
            if (formatting.name.equals(lower)) {
                return formatting;
            }
        }
        return null;
    }

    public boolean isColor() {
        return this.color;
    }

    public boolean isFormatting() {
        return !this.color && this != RESET;
    }

    public boolean isRGBColor() {
        return this.color && this.name == null;
    }

    public int getRgbValue() {
        return this.rgbValue;
    }

    public char getCode() {
        return this.code;
    }

    /** The name of a named formatting, or "#RRGGBB" for an RGB colour. */
    public String serialize() {
        return this.name != null ? this.name : String.format("#%06X", this.rgbValue);
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof TextFormatting other && this.rgbValue == other.rgbValue && this.code == other.code && java.util.Objects.equals(this.name, other.name);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(this.name, this.code, this.rgbValue);
    }

    @Override
    public String toString() {
        return this.serialize();
    }
}
