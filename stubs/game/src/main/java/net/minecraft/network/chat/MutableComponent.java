// Stand-in for the game's class net.minecraft.network.chat.MutableComponent: literal or translatable text with a style and siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(final String text, final String key, final Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public String getKey() {
        return this.key;
    }

    public Object[] getArgs() {
        return this.args;
    }

    @Override
    public String getContents() {
        if (this.key == null) return this.text;
        if (this.args.length == 0) return this.text != null ? this.text : this.key;
        final StringBuilder builder = new StringBuilder(this.text != null ? this.text : this.key);
        for (final Object arg : this.args) builder.append(' ').append(arg instanceof Component component ? component.getString() : String.valueOf(arg));
        return builder.toString();
    }

    @Override
    public Style getStyle() {
        return this.style;
    }

    @Override
    public List<Component> getSiblings() {
        return this.siblings;
    }

    @Override
    public MutableComponent plainCopy() {
        return new MutableComponent(this.text, this.key, this.args);
    }

    public MutableComponent setStyle(final Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent append(final Component sibling) {
        this.siblings.add(sibling);
        return this;
    }

    public MutableComponent append(final String text) {
        return append(Component.literal(text));
    }

    public MutableComponent withStyle(final UnaryOperator<Style> modifier) {
        return setStyle(modifier.apply(this.style));
    }

    public MutableComponent withStyle(final Style style) {
        return setStyle(style.applyTo(this.style));
    }

    public MutableComponent withStyle(final ChatFormatting... formats) {
        return setStyle(this.style.applyFormats(formats));
    }

    public MutableComponent withStyle(final ChatFormatting format) {
        return setStyle(this.style.applyFormat(format));
    }

    public MutableComponent withColor(final int rgb) {
        return setStyle(this.style.withColor(rgb));
    }

    @Override
    public boolean equals(final Object other) {
        return this == other || other instanceof MutableComponent component && java.util.Objects.equals(component.text, this.text)
                && java.util.Objects.equals(component.key, this.key) && java.util.Arrays.equals(component.args, this.args)
                && component.style.equals(this.style) && component.siblings.equals(this.siblings);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(this.text, this.key, this.style, this.siblings);
    }

    @Override
    public String toString() {
        return getString();
    }
}
