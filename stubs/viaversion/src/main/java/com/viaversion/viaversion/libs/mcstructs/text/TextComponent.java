// Working replacement of the text library's TextComponent: a styled piece of chat text with sibling components.
package com.viaversion.viaversion.libs.mcstructs.text;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public abstract class TextComponent {

    private final List<TextComponent> siblings = new ArrayList<>();
    private Style style = new Style();

    public Style getStyle() {
        return this.style;
    }

    public TextComponent setStyle(final Style style) {
        this.style = style;
        return this;
    }

    public List<TextComponent> getSiblings() {
        return this.siblings;
    }

    public TextComponent append(final TextComponent component) {
        this.siblings.add(component);
        return this;
    }

    /** This component's own text, without siblings or style. */
    public abstract String asSingleString();

    /** The text of this component and all siblings, without style. */
    public String asUnformattedString() {
        final StringBuilder builder = new StringBuilder(this.asSingleString());
        for (final TextComponent sibling : this.siblings) {
            builder.append(sibling.asUnformattedString());
        }
        return builder.toString();
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof TextComponent other && o.getClass() == this.getClass() && this.asSingleString().equals(other.asSingleString())
            && this.style.equals(other.style) && this.siblings.equals(other.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.asSingleString(), this.style, this.siblings);
    }

    @Override
    public String toString() {
        return this.asUnformattedString();
    }
}
