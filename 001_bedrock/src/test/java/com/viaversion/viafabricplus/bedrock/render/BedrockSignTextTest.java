package com.viaversion.viafabricplus.bedrock.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.FormattedCharSequence;
import org.junit.jupiter.api.Test;

class BedrockSignTextTest {

    private static List<String> texts(final List<Component> messages, final int width, final boolean persistFormatting, final boolean hyphenate) {
        final List<String> texts = new ArrayList<>();
        for (final FormattedCharSequence row : BedrockSignText.rows(messages, width, persistFormatting, hyphenate, List::size)) {
            final StringBuilder text = new StringBuilder();
            row.accept((index, style, codePoint) -> text.appendCodePoint(codePoint) != null);
            texts.add(text.toString());
        }
        return texts;
    }

    private static List<Style> styles(final FormattedCharSequence row) {
        final List<Style> styles = new ArrayList<>();
        row.accept((index, style, codePoint) -> styles.add(style));
        return styles;
    }

    /**
     * A wrapped message pushes the following messages down; the four rows are shared, so the
     * last message is dropped. The overflowing space stays at the end of the first row.
     */
    @Test
    void wrappedRowsPushTheNextMessagesDown() {
        assertEquals(List.of("hello ", "world", "a", ""),
                texts(List.of(Component.literal("hello world"), Component.literal("a"), Component.literal(""), Component.literal("b")), 5, true, false));
    }

    /**
     * A word wider than the row is split with a hyphen that fits in the row, but not next to a
     * wide code point.
     */
    @Test
    void longWordsSplitWithAHyphenButNotBesideWideCharacters() {
        assertEquals(List.of("abcd-", "efgh"), texts(List.of(Component.literal("abcdefgh"), Component.literal("")), 5, true, true));
        assertEquals(List.of("\u3042\u3044\u3046\u3048\u304a", "\u304b"),
                texts(List.of(Component.literal("\u3042\u3044\u3046\u3048\u304a\u304b"), Component.literal("")), 5, true, true));
    }

    /**
     * Without persisted formatting a continuation row starts again from the message's own style,
     * so a color code inside the text does not carry over; with it, the row keeps the color.
     */
    @Test
    void continuationRowsRestartTheStyleUnlessFormattingPersists() {
        final List<Component> messages = List.of(Component.literal("\u00a7caaaa bbbb"), Component.literal(""));
        final TextColor red = TextColor.fromLegacyFormat(ChatFormatting.RED);
        final FormattedCharSequence[] restarted = BedrockSignText.rows(messages, 5, false, false, List::size);
        assertEquals(red, styles(restarted[0]).getFirst().getColor());
        assertNull(styles(restarted[1]).getFirst().getColor());
        final FormattedCharSequence[] persisted = BedrockSignText.rows(messages, 5, true, false, List::size);
        assertEquals(red, styles(persisted[1]).getFirst().getColor());
    }
}
