// Stand-in for the game's interface net.minecraft.network.chat.Component.
package net.minecraft.network.chat;

import java.util.List;
import java.util.Optional;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
    Style getStyle();

    /**
     * Gives the text as a String here, whereas in the game this returns a ComponentContents
     * object.
     */
    String getContents();

    List<Component> getSiblings();

    MutableComponent plainCopy();

    default MutableComponent copy() {
        final MutableComponent copy = plainCopy().setStyle(getStyle());
        for (final Component sibling : getSiblings()) copy.append(sibling);
        return copy;
    }

    @Override
    default <T> Optional<T> visit(final StyledContentConsumer<T> consumer, final Style parent) {
        final Style style = getStyle().applyTo(parent);
        final Optional<T> own = consumer.accept(style, getContents());
        if (own.isPresent()) return own;
        for (final Component sibling : getSiblings()) {
            final Optional<T> result = sibling.visit(consumer, style);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    /**
     * Yields characters in logical order, whereas the game reorders them for bidirectional text
     * through its Language.
     */
    default FormattedCharSequence getVisualOrderText() {
        return sink -> visit((style, text) -> FormattedCharSequence.forward(text, style).accept(sink) ? Optional.empty() : Optional.of(Boolean.FALSE),
                Style.EMPTY).isEmpty();
    }

    static MutableComponent literal(final String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent empty() {
        return literal("");
    }

    static Component nullToEmpty(final String text) {
        return text != null ? literal(text) : empty();
    }

    static MutableComponent translatable(final String key, final Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent translatableWithFallback(final String key, final String fallback, final Object... args) {
        return new MutableComponent(fallback, key, args);
    }
}
