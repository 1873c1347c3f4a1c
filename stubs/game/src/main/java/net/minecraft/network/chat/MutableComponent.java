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

    @Override
    public String getContents() {
        if (this.key == null) return this.text;
        // Without a language loaded the text is the fallback or the key, with its %s and %n$s
        // placeholders filled from the arguments.
        final String format = this.text != null ? this.text : this.key;
        final StringBuilder builder = new StringBuilder();
        int next = 0;
        for (int i = 0; i < format.length(); i++) {
            final char c = format.charAt(i);
            if (c != '%' || i + 1 >= format.length()) {
                builder.append(c);
                continue;
            }
            int end = i + 1;
            while (end < format.length() && Character.isDigit(format.charAt(end))) end++;
            if (format.charAt(i + 1) == '%') {
                builder.append('%');
                i++;
            } else if (end < format.length() && format.charAt(end) == 's' && end == i + 1) {
                builder.append(argument(next++));
                i = end;
            } else if (end + 1 < format.length() && end > i + 1 && format.charAt(end) == '$' && format.charAt(end + 1) == 's') {
                builder.append(argument(Integer.parseInt(format.substring(i + 1, end)) - 1));
                i = end + 1;
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    private String argument(final int index) {
        // An index outside the arguments gives an empty string here, whereas the game treats it as
        // a format error and shows the whole format text unfilled.
        if (index < 0 || index >= this.args.length) return "";
        final Object arg = this.args[index];
        // Component arguments are flattened to plain text and lose their styles, which the game
        // keeps when it visits a translated component.
        return arg instanceof Component component ? component.getString() : String.valueOf(arg);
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
