// Stand-in for the game's class net.minecraft.network.chat.Style.
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;

/**
 * Carries no click event, hover event or insertion, which the game's Style holds.
 */
public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null, null, null, null);
    private final TextColor color;
    /**
     * No method here sets the shadow color, so it stays null, unlike the game's Style, which has
     * withShadowColor.
     */
    private final Integer shadowColor;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;
    private final FontDescription font;

    private Style(final TextColor color, final Integer shadowColor, final Boolean bold, final Boolean italic, final Boolean underlined,
                  final Boolean strikethrough, final Boolean obfuscated, final FontDescription font) {
        this.color = color;
        this.shadowColor = shadowColor;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.font = font;
    }

    public TextColor getColor() {
        return this.color;
    }

    public boolean isBold() {
        return this.bold == Boolean.TRUE;
    }

    public boolean isItalic() {
        return this.italic == Boolean.TRUE;
    }

    public boolean isUnderlined() {
        return this.underlined == Boolean.TRUE;
    }

    public boolean isStrikethrough() {
        return this.strikethrough == Boolean.TRUE;
    }

    public boolean isObfuscated() {
        return this.obfuscated == Boolean.TRUE;
    }

    public boolean isEmpty() {
        return this == EMPTY || equals(EMPTY);
    }

    public FontDescription getFont() {
        return this.font != null ? this.font : FontDescription.DEFAULT;
    }

    public Style withColor(final TextColor color) {
        return new Style(color, this.shadowColor, this.bold, this.italic, this.underlined, this.strikethrough, this.obfuscated, this.font);
    }

    public Style withColor(final ChatFormatting formatting) {
        return withColor(formatting == null ? null : TextColor.fromLegacyFormat(formatting));
    }

    public Style withColor(final int rgb) {
        return withColor(TextColor.fromRgb(rgb));
    }

    public Style withBold(final Boolean bold) {
        return new Style(this.color, this.shadowColor, bold, this.italic, this.underlined, this.strikethrough, this.obfuscated, this.font);
    }

    public Style withItalic(final Boolean italic) {
        return new Style(this.color, this.shadowColor, this.bold, italic, this.underlined, this.strikethrough, this.obfuscated, this.font);
    }

    public Style withUnderlined(final Boolean underlined) {
        return new Style(this.color, this.shadowColor, this.bold, this.italic, underlined, this.strikethrough, this.obfuscated, this.font);
    }

    public Style withStrikethrough(final Boolean strikethrough) {
        return new Style(this.color, this.shadowColor, this.bold, this.italic, this.underlined, strikethrough, this.obfuscated, this.font);
    }

    public Style withObfuscated(final Boolean obfuscated) {
        return new Style(this.color, this.shadowColor, this.bold, this.italic, this.underlined, this.strikethrough, obfuscated, this.font);
    }

    public Style withFont(final FontDescription font) {
        return new Style(this.color, this.shadowColor, this.bold, this.italic, this.underlined, this.strikethrough, this.obfuscated, font);
    }

    public Style applyFormat(final ChatFormatting formatting) {
        return switch (formatting) {
            case OBFUSCATED -> withObfuscated(true);
            case BOLD -> withBold(true);
            case STRIKETHROUGH -> withStrikethrough(true);
            case UNDERLINE -> withUnderlined(true);
            case ITALIC -> withItalic(true);
            case RESET -> EMPTY;
            default -> withColor(formatting);
        };
    }

    public Style applyFormats(final ChatFormatting... formats) {
        Style style = this;
        for (final ChatFormatting formatting : formats) style = style.applyFormat(formatting);
        return style;
    }

    public Style applyTo(final Style parent) {
        if (this == EMPTY) return parent;
        if (parent == EMPTY) return this;
        return new Style(this.color != null ? this.color : parent.color, this.shadowColor != null ? this.shadowColor : parent.shadowColor,
                this.bold != null ? this.bold : parent.bold, this.italic != null ? this.italic : parent.italic,
                this.underlined != null ? this.underlined : parent.underlined,
                this.strikethrough != null ? this.strikethrough : parent.strikethrough,
                this.obfuscated != null ? this.obfuscated : parent.obfuscated, this.font != null ? this.font : parent.font);
    }

    @Override
    public boolean equals(final Object other) {
        return this == other || other instanceof Style style && Objects.equals(style.color, this.color)
                && Objects.equals(style.shadowColor, this.shadowColor) && Objects.equals(style.bold, this.bold)
                && Objects.equals(style.italic, this.italic) && Objects.equals(style.underlined, this.underlined)
                && Objects.equals(style.strikethrough, this.strikethrough) && Objects.equals(style.obfuscated, this.obfuscated)
                && Objects.equals(style.font, this.font);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.color, this.shadowColor, this.bold, this.italic, this.underlined, this.strikethrough, this.obfuscated, this.font);
    }
}
