// Working replacement of the text library's Style: a text component's colour and style flags (unset flags inherit).
package com.viaversion.viaversion.libs.mcstructs.text;

import java.util.Objects;

public final class Style {

    private TextFormatting color;
    private Boolean bold;
    private Boolean italic;
    private Boolean underlined;
    private Boolean strikethrough;
    private Boolean obfuscated;

    /** Sets the colour, or one style flag, or clears everything for reset. */
    public Style setFormatting(final TextFormatting formatting) {
        if (formatting.isColor()) {
            this.color = formatting;
        } else if (formatting == TextFormatting.BOLD) {
            this.bold = true;
        } else if (formatting == TextFormatting.ITALIC) {
            this.italic = true;
        } else if (formatting == TextFormatting.UNDERLINE) {
            this.underlined = true;
        } else if (formatting == TextFormatting.STRIKETHROUGH) {
            this.strikethrough = true;
        } else if (formatting == TextFormatting.OBFUSCATED) {
            this.obfuscated = true;
        } else if (formatting == TextFormatting.RESET) {
            this.color = null;
            this.bold = this.italic = this.underlined = this.strikethrough = this.obfuscated = null;
        }
        return this;
    }

    public TextFormatting getColor() {
        return this.color;
    }

    public Boolean getBold() {
        return this.bold;
    }

    public Style setBold(final Boolean bold) {
        this.bold = bold;
        return this;
    }

    public Boolean getItalic() {
        return this.italic;
    }

    public Style setItalic(final Boolean italic) {
        this.italic = italic;
        return this;
    }

    public Boolean getUnderlined() {
        return this.underlined;
    }

    public Boolean getStrikethrough() {
        return this.strikethrough;
    }

    public Boolean getObfuscated() {
        return this.obfuscated;
    }

    public boolean isEmpty() {
        return this.color == null && this.bold == null && this.italic == null && this.underlined == null && this.strikethrough == null && this.obfuscated == null;
    }

    public Style copy() {
        final Style copy = new Style();
        copy.color = this.color;
        copy.bold = this.bold;
        copy.italic = this.italic;
        copy.underlined = this.underlined;
        copy.strikethrough = this.strikethrough;
        copy.obfuscated = this.obfuscated;
        return copy;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof Style other && Objects.equals(this.color, other.color) && Objects.equals(this.bold, other.bold) && Objects.equals(this.italic, other.italic)
            && Objects.equals(this.underlined, other.underlined) && Objects.equals(this.strikethrough, other.strikethrough) && Objects.equals(this.obfuscated, other.obfuscated);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.color, this.bold, this.italic, this.underlined, this.strikethrough, this.obfuscated);
    }
}
