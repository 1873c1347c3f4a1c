/*
 * Turns chat components into lines of native UI text. Text is first cut into paragraphs at line
 * breaks, and each paragraph is wrapped with the font's splitter. Empty paragraphs become empty
 * lines, so blank lines survive. Tooltips and hover text treat CR, LF and CRLF as breaks. Labels
 * break only on LF, stop at a NUL character, and record the style at each line's end so that
 * Line.ellipsis can draw a styled "..." marker.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.draberia.viabedrock.api.util.TextUtil;

public final class NativeUiText {
    private NativeUiText() {
    }

    public static List<FormattedCharSequence> tooltipLines(Font font, Component text, int width) {
        final List<FormattedCharSequence> result = new ArrayList<>();
        for (final Component paragraph : paragraphs(text)) {
            final List<FormattedCharSequence> wrapped = font.split(paragraph, width);
            // If split returns nothing for a paragraph, an empty line is added so the blank line
            // is kept.
            if (wrapped.isEmpty()) result.add(FormattedCharSequence.EMPTY);
            else result.addAll(wrapped);
        }
        return List.copyOf(result);
    }

    public static List<FormattedCharSequence> hoverTextLines(Font font, NativeUiScene.Node node,
                                                             int screenWidth) {
        // hover_text_component is decoded with the component codec and getOrThrow, so a value the
        // codec rejects throws; otherwise hover_text is converted through component.
        final Component text = node.has("hover_text_component")
            ? ComponentSerialization.CODEC.parse(JsonOps.INSTANCE,
            node.get("hover_text_component")).getOrThrow()
            : component(node.string("hover_text", ""));
        final int maximum = Math.round(node.number("hover_text_max_width", 0f));
        // Example: hover_text_max_width 200 on a 150-wide screen wraps at 134; a width of 0 or
        // less disables wrapping.
        final int wrapWidth = maximum > 0
            ? Math.max(1, Math.min(maximum, screenWidth - 16)) : Integer.MAX_VALUE;
        return tooltipLines(font, text, wrapWidth);
    }

    record Line(FormattedCharSequence text, Style ending) {
        FormattedCharSequence ellipsis(Font font, int width) {
            final FormattedCharSequence marker = FormattedCharSequence.forward("...", ending);
            final float markerWidth = font.getSplitter().stringWidth(marker);
            // If even the marker does not fit, nothing is drawn.
            if (markerWidth > width) return FormattedCharSequence.EMPTY;
            final List<FormattedCharSequence> parts = new ArrayList<>();
            final float[] remaining = {width - markerWidth};
            // Glyphs are copied one by one until the first that would overflow; returning false
            // ends the walk. The marker is appended whether or not anything was cut.
            text.accept((index, style, codePoint) -> {
                final FormattedCharSequence glyph = FormattedCharSequence.codepoint(codePoint, style);
                final float advance = font.getSplitter().stringWidth(glyph);
                if (advance > remaining[0]) return false;
                remaining[0] -= advance;
                parts.add(glyph);
                return true;
            });
            parts.add(marker);
            return FormattedCharSequence.composite(parts);
        }
    }

    static List<Line> labelLines(Font font, Component text, int width) {
        final List<Line> result = new ArrayList<>();
        for (final Component paragraph : labelParagraphs(text)) {
            final List<FormattedCharSequence> wrapped = font.split(paragraph, width);
            // The last line's ending style comes from the paragraph's final sibling, or from the
            // paragraph's own style if it has no siblings.
            final Style ending = paragraph.getSiblings().isEmpty()
                ? paragraph.getStyle() : paragraph.getSiblings().getLast().getStyle();
            if (wrapped.isEmpty()) result.add(new Line(FormattedCharSequence.EMPTY, ending));
            for (int i = 0; i < wrapped.size(); i++) {
                final FormattedCharSequence line = wrapped.get(i);
                final Style[] style = {ending};
                // For every line but the last, the style of its last code point becomes the ending
                // style.
                if (i + 1 < wrapped.size()) {
                    line.accept((index, current, codePoint) -> {
                        style[0] = current;
                        return true;
                    });
                }
                result.add(new Line(line, style[0]));
            }
        }
        return List.copyOf(result);
    }

    static List<Component> labelParagraphs(Component text) {
        return paragraphs(text, false);
    }

    static List<Component> paragraphs(Component text) {
        return paragraphs(text, true);
    }

    private static List<Component> paragraphs(Component text, boolean normalizeCarriageReturns) {
        final List<Component> lines = new ArrayList<>();
        final MutableComponent[] current = {Component.empty()};
        final boolean[] carriageReturn = {false};
        // The carriage-return flag lives outside the visitor, so a CR ending one styled segment
        // and an LF starting the next still count as one break.
        text.visit((style, value) -> {
            final StringBuilder run = new StringBuilder();
            for (int i = 0; i < value.length(); i++) {
                final char character = value.charAt(i);
                // Labels stop at NUL: the text before it is kept, and the non-empty Optional ends
                // the visit, so the rest of the component is dropped.
                if (!normalizeCarriageReturns && character == '\0') {
                    current[0].append(Component.literal(run.toString()).withStyle(style));
                    return Optional.of(true);
                }
                // Example: "a\r\nb" gives "a" and "b"; the LF right after a CR is skipped rather
                // than opening an empty paragraph.
                if (normalizeCarriageReturns && carriageReturn[0] && character == '\n') {
                    carriageReturn[0] = false;
                    continue;
                }
                carriageReturn[0] = normalizeCarriageReturns && character == '\r';
                if (character == '\n' || normalizeCarriageReturns && character == '\r') {
                    current[0].append(Component.literal(run.toString()).withStyle(style));
                    run.setLength(0);
                    lines.add(current[0]);
                    current[0] = Component.empty();
                } else {
                    run.append(character);
                }
            }
            current[0].append(Component.literal(run.toString()).withStyle(style));
            return Optional.empty();
        }, Style.EMPTY);
        // The last paragraph is always added, so "a\n" gives "a" and an empty paragraph, and empty
        // text gives one empty paragraph.
        lines.add(current[0]);
        return List.copyOf(lines);
    }

    public static Component component(String text) {
        // Decoding uses getOrThrow, so text whose JSON from TextUtil.stringToJson the codec
        // rejects throws instead of falling back.
        return ComponentSerialization.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(TextUtil.stringToJson(text))).getOrThrow();
    }
}
