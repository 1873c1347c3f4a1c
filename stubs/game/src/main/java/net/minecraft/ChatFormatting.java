// Stand-in for the game's enum net.minecraft.ChatFormatting.
package net.minecraft;

/**
 * Lists the game's colour and style codes with their code characters and RGB colours; the six
 * style codes carry no colour, and a lookup by code ignores case.
 */
public enum ChatFormatting {
    BLACK('0', 0x000000),
    DARK_BLUE('1', 0x0000AA),
    DARK_GREEN('2', 0x00AA00),
    DARK_AQUA('3', 0x00AAAA),
    DARK_RED('4', 0xAA0000),
    DARK_PURPLE('5', 0xAA00AA),
    GOLD('6', 0xFFAA00),
    GRAY('7', 0xAAAAAA),
    DARK_GRAY('8', 0x555555),
    BLUE('9', 0x5555FF),
    GREEN('a', 0x55FF55),
    AQUA('b', 0x55FFFF),
    RED('c', 0xFF5555),
    LIGHT_PURPLE('d', 0xFF55FF),
    YELLOW('e', 0xFFFF55),
    WHITE('f', 0xFFFFFF),
    OBFUSCATED('k', null),
    BOLD('l', null),
    STRIKETHROUGH('m', null),
    UNDERLINE('n', null),
    ITALIC('o', null),
    RESET('r', null);

    public static final char PREFIX_CODE = '\u00a7';
    private final char code;
    private final Integer color;

    ChatFormatting(final char code, final Integer color) {
        this.code = code;
        this.color = color;
    }

    public char getChar() {
        return this.code;
    }

    public Integer getColor() {
        return this.color;
    }

    public boolean isColor() {
        return this.color != null;
    }

    public String getName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    public static ChatFormatting getByCode(final char code) {
        final char lower = Character.toLowerCase(code);
        for (final ChatFormatting formatting : values()) {
            if (formatting.code == lower) return formatting;
        }
        return null;
    }

    public static ChatFormatting getByName(final String name) {
        for (final ChatFormatting formatting : values()) {
            if (formatting.getName().equals(name)) return formatting;
        }
        return null;
    }

    @Override
    public String toString() {
        return "" + PREFIX_CODE + this.code;
    }
}
