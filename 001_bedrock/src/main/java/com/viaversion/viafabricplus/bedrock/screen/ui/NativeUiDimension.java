/*
 * Parses UI dimension values into unit terms: a number is a pixel amount, "default" and "fill" are
 * special units, and any other string is a sum of signed numbers with unit suffixes. Parsed
 * strings are cached. resolve sums each term's amount times the matching layout value, and
 * interpolate blends two dimensions unit by unit. Non-finite amounts are rejected everywhere.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A UI dimension expression kept as unit terms until layout resolves it. */
record NativeUiDimension(List<Term> terms) {
    /**
     * The %sm and %cm suffixes come before %c and % in the alternation, so the longer suffix wins;
     * "50%cm" matches as one term instead of leaving "m" unmatched. A number without a suffix
     * means pixels.
     */
    private static final Pattern EXPRESSION = Pattern.compile("([+-]?(?:\\d+(?:\\.\\d*)?|\\.\\d+))(%sm|%cm|%c|%x|%y|%|px)?");
    private static final int MAX_PARSED = 4096;
    /**
     * The cache is cleared whole once it holds 4096 entries. Concurrent callers may parse the same
     * string twice, which only overwrites an equal entry.
     */
    private static final Map<String, NativeUiDimension> PARSED = new ConcurrentHashMap<>();
    NativeUiDimension { terms = List.copyOf(terms); }

    static NativeUiDimension parse(final JsonElement value) {
        if (!value.isJsonPrimitive()) throw new IllegalArgumentException("Unsupported native UI dimension");
        // Non-primitive values throw; a plain number becomes a single pixel term.
        if (value.getAsJsonPrimitive().isNumber()) return new NativeUiDimension(List.of(new Term(Unit.PIXELS, finite(value.getAsFloat()))));
        final String source = value.getAsString();
        final NativeUiDimension cached = PARSED.get(source);
        if (cached != null) return cached;
        final NativeUiDimension parsed = parse(source);
        if (PARSED.size() >= MAX_PARSED) PARSED.clear();
        PARSED.put(source, parsed);
        return parsed;
    }

    private static NativeUiDimension parse(final String value) {
        // Spaces are removed first, so "100% - 5px" parses the same as "100%-5px".
        final String source = value.replace(" ", "");
        if (source.equals("default")) return new NativeUiDimension(List.of(new Term(Unit.DEFAULT, 1)));
        if (source.equals("fill")) return new NativeUiDimension(List.of(new Term(Unit.FILL, 1)));
        final Matcher matcher = EXPRESSION.matcher(source);
        final List<Term> terms = new ArrayList<>();
        int cursor = 0;
        while (matcher.find()) {
            // Matches must follow each other with no gap, and every term after the first must
            // start with a sign. "10px+20%" passes, while "50%5px" throws because the second term
            // starts with '5'.
            if (matcher.start() != cursor || cursor != 0 && source.charAt(cursor) != '+' && source.charAt(cursor) != '-') {
                throw new IllegalArgumentException("Unsupported native UI dimension expression");
            }
            final Unit unit = switch (matcher.group(2) == null ? "px" : matcher.group(2)) {
                case "px" -> Unit.PIXELS;
                case "%" -> Unit.PARENT;
                case "%c" -> Unit.CHILDREN;
                case "%cm" -> Unit.MAX_CHILD;
                case "%x" -> Unit.WIDTH;
                case "%y" -> Unit.HEIGHT;
                case "%sm" -> Unit.SIBLING;
                default -> Unit.PIXELS;
            };
            terms.add(new Term(unit, finite(Float.parseFloat(matcher.group(1)))));
            cursor = matcher.end();
        }
        // A string with no match, such as an empty one, or with characters left over after the
        // last match, throws.
        if (cursor == 0 || cursor != source.length()) throw new IllegalArgumentException("Unsupported native UI dimension expression");
        return new NativeUiDimension(List.copyOf(terms));
    }

    boolean uses(final Unit value) {
        // Zero-amount terms count here, unlike in hasTerms and leadingUnit; leadingUnit returns
        // null when every term is zero.
        return terms.stream().anyMatch(term -> term.unit == value);
    }

    boolean hasTerms() {
        return terms.stream().anyMatch(term -> term.amount != 0);
    }

    Unit leadingUnit() {
        return terms.stream().filter(term -> term.amount != 0).map(Term::unit).findFirst().orElse(null);
    }

    float resolve(final float parent, final float children, final float maximumChild, final float width, final float height,
                  final float sibling, final float iteratorScale) {
        float result = 0;
        for (final Term term : terms) {
            // Relative units scale their context value by amount/100, DEFAULT multiplies by
            // iteratorScale, and FILL uses the parent clamped to 0. For example, "100%-5px" with a
            // parent of 200 resolves to 100*2 + (-5)*1 = 195.
            if (term.amount == 0) continue;
            result += term.amount * switch (term.unit) {
                case PIXELS -> 1;
                case PARENT -> parent / 100;
                case CHILDREN -> children / 100;
                case MAX_CHILD -> maximumChild / 100;
                case WIDTH -> width / 100;
                case HEIGHT -> height / 100;
                case SIBLING -> sibling / 100;
                case DEFAULT -> iteratorScale;
                case FILL -> Math.max(0, parent);
            };
        }
        return result;
    }

    /** Linearly interpolates the coefficient of each unit. */
    NativeUiDimension interpolate(final NativeUiDimension to, final float progress) {
        // Repeated units are summed first. A unit present on only one side counts as 0 on the
        // other, and the terms come out in enum order. For example, from "50%" to "100px" at
        // progress 0.5 gives PARENT 25 and PIXELS 50.
        final EnumMap<Unit, Float> start = coefficients(this);
        final EnumMap<Unit, Float> end = coefficients(to);
        final List<Term> result = new ArrayList<>();
        for (final Unit unit : Unit.values()) {
            if (!start.containsKey(unit) && !end.containsKey(unit)) continue;
            final float first = start.getOrDefault(unit, 0F);
            final float second = end.getOrDefault(unit, 0F);
            result.add(new Term(unit, finite(first + (second - first) * progress)));
        }
        return new NativeUiDimension(List.copyOf(result));
    }

    private static EnumMap<Unit, Float> coefficients(final NativeUiDimension value) {
        final EnumMap<Unit, Float> result = new EnumMap<>(Unit.class);
        for (final Term term : value.terms) result.merge(term.unit, term.amount, Float::sum);
        return result;
    }

    private static float finite(final float value) {
        // Every amount passes through here, including interpolation results, so an overflowing
        // blend throws instead of producing infinity or NaN.
        if (!Float.isFinite(value)) throw new IllegalArgumentException("Non-finite native UI dimension");
        return value;
    }

    enum Unit { PIXELS, PARENT, CHILDREN, MAX_CHILD, WIDTH, HEIGHT, SIBLING, DEFAULT, FILL }
    record Term(Unit unit, float amount) {}
}
