package com.viaversion.viafabricplus.bedrock.screen.death;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.ToDoubleFunction;

/**
 * A small, dependency-free death-message formatter: whitespace collapses, non-breaking spaces
 * protect internal alignment, bold/italic are stripped, and obfuscation keeps its width while
 * rendering dots.
 */
public final class BedrockDeathScreenText {
    /**
     * Marks a space at a color boundary; lines treats it as part of a word and renders it as a
     * normal space.
     */
    static final char NO_BREAK = '\u00a0';
    /**
     * Maps a code character to its text color and shadow color; codes that are neither here nor
     * handled below stay in the text as written.
     */
    private static final Map<Character, int[]> PALETTE = Map.ofEntries(
            Map.entry('0', new int[]{0x000000, 0x000000}), Map.entry('1', new int[]{0x0000aa, 0x00002a}),
            Map.entry('2', new int[]{0x00aa00, 0x002a00}), Map.entry('3', new int[]{0x00aaaa, 0x002a2a}),
            Map.entry('4', new int[]{0xaa0000, 0x2a0000}), Map.entry('5', new int[]{0xaa00aa, 0x2a002a}),
            Map.entry('6', new int[]{0xffaa00, 0x402a00}), Map.entry('7', new int[]{0xaaaaaa, 0x2a2a2a}),
            Map.entry('8', new int[]{0x555555, 0x151515}), Map.entry('9', new int[]{0x5555ff, 0x15153f}),
            Map.entry('a', new int[]{0x55ff55, 0x153f15}), Map.entry('b', new int[]{0x55ffff, 0x153f3f}),
            Map.entry('c', new int[]{0xff5555, 0x3f1515}), Map.entry('d', new int[]{0xff55ff, 0x3f153f}),
            Map.entry('e', new int[]{0xffff55, 0x3f3f15}), Map.entry('f', new int[]{0xffffff, 0x3f3f3f}),
            Map.entry('g', new int[]{0xddd605, 0x373501}), Map.entry('h', new int[]{0xe3d4d1, 0x383534}),
            Map.entry('i', new int[]{0xcecaca, 0x333232}), Map.entry('j', new int[]{0x443a3b, 0x110e0e}),
            Map.entry('m', new int[]{0x971607, 0x250501}), Map.entry('n', new int[]{0xb4684d, 0x2d1a13}),
            Map.entry('p', new int[]{0xdeb12d, 0x372c0b}), Map.entry('q', new int[]{0x47a036, 0x04280d}),
            Map.entry('s', new int[]{0x2cbaa8, 0x0b2e2a}), Map.entry('t', new int[]{0x21497b, 0x08121e}),
            Map.entry('u', new int[]{0x9a5cc6, 0x261731}), Map.entry('v', new int[]{0xeb7114, 0x3b1d05}));

    private BedrockDeathScreenText() {
    }

    /**
     * One final render fragment; both colors are zero when no color code applies.
     */
    public record Span(String text, int color, int shadow) {
    }

    /**
     * One wrapped render line and its measured width.
     */
    public record Line(List<Span> spans, float width) {
    }

    /**
     * Converts a death message into form-compatible spans.
     */
    public static List<Span> spans(final String source) {
        final List<Span> spans = new ArrayList<>();
        final State state = new State();
        boolean plain = true;
        for (int i = 0; i < source.length(); i++) {
            // A code is read only when a section sign has a following character, with 0 meaning no
            // code; a lone section sign at the end stays as text.
            final char code = i + 1 < source.length() && source.charAt(i) == '\u00a7' ? source.charAt(i + 1) : 0;
            if (code == 0) continue;
            final int[] color = PALETTE.get(code);
            // A color code ends the current span and starts the next one just after the two code
            // characters.
            if (color != null) {
                flush(source, i, false, state, spans);
                i++;
                state.start = i + 1;
                state.color = color;
                plain = false;
            } else if (code == 'k') {
                state.obfuscated = i;
                i++;
                plain = false;
            } else if (code == 'r') {
                flush(source, i, false, state, spans);
                i++;
                state.start = i + 1;
                state.color = null;
                state.obfuscated = -1;
                plain = false;
            } else if (code == 'l' || code == 'o') {
                state.strip = true;
                plain = false;
            }
        }
        // With no handled code, the source becomes one uncolored span with no boundary handling;
        // an empty source gives no spans.
        if (plain) {
            if (!source.isEmpty()) spans.add(new Span(source, 0, 0));
        } else {
            // The final flush passes last, so its trailing spaces stay breakable and lines can
            // trim them.
            flush(source, source.length(), true, state, spans);
        }
        return spans;
    }

    private static final class State {
        int start;
        int[] color;
        int obfuscated = -1;
        boolean strip;
    }

    private static void flush(final String source, final int end, final boolean last, final State state, final List<Span> spans) {
        String text = source.substring(state.start, end);
        // A span that is empty after stripping adds nothing, as happens between two color codes in
        // a row.
        if (state.strip) text = text.replace("\u00a7l", "").replace("\u00a7o", "");
        if (text.isEmpty()) {
            state.strip = false;
            return;
        }
        if (state.obfuscated >= 0) {
            final String before = source.substring(state.start, Math.max(state.start, state.obfuscated));
            text = mask(text, state.obfuscated - state.start - (state.strip ? before.length() - before.replace("\u00a7l", "").replace("\u00a7o", "").length() : 0));
        }
        // Only spaces that touch another span are protected: leading ones when a span precedes
        // this one, and trailing ones unless this is the final flush.
        if (!spans.isEmpty()) text = boundary(text, true);
        if (!last) text = boundary(text, false);
        spans.add(state.color == null ? new Span(text, 0, 0)
                : new Span(text, 0xff000000 | state.color[0], 0xff000000 | state.color[1]));
        state.strip = false;
    }

    private static String mask(final String text, final int from) {
        final StringBuilder masked = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (i == from && c == '\u00a7' || i == from + 1 && c == 'k') continue;
            masked.append(i >= from ? '.' : c);
        }
        return masked.toString();
    }

    /**
     * Converts only the run of spaces at one end into non-breaking spaces; inner spaces stay
     * breakable.
     */
    private static String boundary(final String text, final boolean leading) {
        final char[] chars = text.toCharArray();
        if (leading) for (int i = 0; i < chars.length && chars[i] == ' '; i++) chars[i] = NO_BREAK;
        else for (int i = chars.length - 1; i >= 0 && chars[i] == ' '; i--) chars[i] = NO_BREAK;
        return new String(chars);
    }

    /**
     * Wraps spans into lines no wider than the given width, using the supplied measure.
     */
    public static List<Line> lines(final List<Span> spans, final float width, final Measure measure) {
        // words and breaks are parallel lists: each entry is either a word fragment or a one-space
        // separator, and separators are flagged true in breaks.
        final List<Span> words = new ArrayList<>();
        final List<Boolean> breaks = new ArrayList<>();
        // Starting as if after a space drops leading whitespace. The flag carries across spans, so
        // a whitespace run collapses to one separator even across a color change.
        boolean space = true;
        StringBuilder word = new StringBuilder();
        for (final Span span : spans) {
            for (int i = 0; i < span.text().length(); i++) {
                final char c = span.text().charAt(i);
                if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                    if (!space) {
                        addPiece(words, breaks, word, span);
                        words.add(new Span(" ", span.color(), span.shadow()));
                        breaks.add(true);
                    }
                    space = true;
                } else {
                    // A non-breaking space becomes an ordinary space inside the word, so it
                    // renders as a space but is never a break point.
                    word.append(c == NO_BREAK ? ' ' : c);
                    space = false;
                }
            }
            // Each span ends its own piece, so a word split by a color change yields adjacent
            // pieces with no separator between them, and the wrap keeps them together.
            addPiece(words, breaks, word, span);
        }
        // Trailing separators are removed so that no line ends in a dangling space.
        while (!breaks.isEmpty() && breaks.getLast()) {
            words.removeLast();
            breaks.removeLast();
        }

        final List<Line> lines = new ArrayList<>();
        List<Span> line = new ArrayList<>();
        float lineWidth = 0f;
        for (int i = 0; i < words.size(); ) {
            int end = i;
            float groupWidth = 0f;
            while (end < words.size() && !breaks.get(end)) groupWidth += measure.width(words.get(end++));
            final boolean leadingSpace = i > 0 && breaks.get(i - 1) && !line.isEmpty();
            final float spaceWidth = leadingSpace ? measure.width(words.get(i - 1)) : 0f;
            // If the separator plus the group overflows, the line is emitted and the group starts
            // the next line without the space. A group wider than the limit is still placed whole
            // on an empty line. Example: with width 50, two words 30 wide and a space 5 wide, 30 +
            // 5 + 30 = 65 overflows, giving two lines of width 30.
            if (!line.isEmpty() && lineWidth + spaceWidth + groupWidth > width) {
                lines.add(new Line(List.copyOf(line), lineWidth));
                line = new ArrayList<>();
                lineWidth = 0f;
            } else if (leadingSpace) {
                line.add(words.get(i - 1));
                lineWidth += spaceWidth;
            }
            for (int j = i; j < end; j++) line.add(words.get(j));
            lineWidth += groupWidth;
            // Skips the separator after the group; that separator is added only if the next group
            // stays on this line.
            i = end + 1;
        }
        if (!line.isEmpty()) lines.add(new Line(List.copyOf(line), lineWidth));
        return lines;
    }

    private static void addPiece(final List<Span> words, final List<Boolean> breaks, final StringBuilder word, final Span span) {
        if (word.isEmpty()) return;
        words.add(new Span(word.toString(), span.color(), span.shadow()));
        breaks.add(false);
        word.setLength(0);
    }

    static String text(final Line line) {
        final StringBuilder text = new StringBuilder();
        for (final Span span : line.spans()) text.append(span.text());
        return text.toString();
    }

    /**
     * Measures the rendered width of a span.
     */
    @FunctionalInterface
    public interface Measure {
        float width(Span span);

        /**
         * Adapts a string-width function; only the span text is measured, not its colors.
         */
        static Measure of(final ToDoubleFunction<String> width) {
            return span -> (float) width.applyAsDouble(span.text());
        }
    }
}
