package com.viaversion.viafabricplus.bedrock.render.oreui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Read-only view over the ore-ui CSS custom properties.
 *
 * <p>The parser keeps every matching scoped rule instead of a full CSS cascade, so lookups reproduce
 * the specificity of these flat token rules: later selectors override, {@code .gameplay} is the
 * base, then {@code .menus}, then each persona in order (and gameplay-scope persona rules override menu
 * ones). At-rule blocks such as {@code @media}/{@code @supports} are skipped as a whole.
 */
public final class OreUiTheme {
    /** Number of GUI pixels one rem resolves to; one px is a tenth of that. */
    public static final float GUI_PIXELS_PER_REM = 5f;

    /** Exact selector -> declarations, in override order (see the class description). */
    private final Map<String, Map<String, String>> rules;

    OreUiTheme(final List<String> stylesheets) {
        // One map is shared by all stylesheets, so a selector repeated in a later stylesheet
        // overrides earlier declarations with the same name and keeps the rest.
        final Map<String, Map<String, String>> rules = new HashMap<>();
        for (final String css : stylesheets) {
            parse(css, rules);
        }
        this.rules = rules;
    }

    /**
     * Stylesheets are parsed in argument order, so a later argument wins for the same selector and
     * property.
     */
    public static OreUiTheme of(final String... stylesheets) {
        return new OreUiTheme(List.of(stylesheets));
    }

    /**
     * Composes the cascade for one screen: {@code .gameplay} base, then {@code .menus}, then each
     * persona in order, applying its {@code .menus} rule followed by its {@code .gameplay} rule.
     * Persona/screen identifiers are constrained to {@code [A-Za-z0-9_-]} before they are embedded
     * in a selector.
     */
    public Values values(final String... scopes) {
        final Map<String, String> values = new LinkedHashMap<>();
        // Order matters: each putAll overwrites, so .gameplay must come first to act as the base
        // that .menus overrides.
        mergeRule(values, ".gameplay");
        mergeRule(values, ".menus");
        for (final String scope : scopes) {
            // Null scopes and scopes with characters outside the allowed set are dropped silently
            // instead of failing the whole cascade.
            if (scope == null || !scope.trim().matches("[A-Za-z0-9_-]+")) continue;
            mergeRule(values, ".menus ." + scope.trim());
            // The gameplay persona rule is merged after the menus one so it wins when both declare
            // a property.
            mergeRule(values, ".gameplay ." + scope.trim());
        }
        return new Values(values);
    }

    private void mergeRule(final Map<String, String> values, final String selector) {
        final Map<String, String> rule = rules.get(selector);
        if (rule != null) values.putAll(rule);
    }

    static void parse(final String css, final Map<String, Map<String, String>> rules) {
        int position = 0;
        while (position < css.length()) {
            final int open = css.indexOf('{', position);
            if (open < 0) break;
            // The selector is everything from the end of the previous block up to this brace, with
            // CSS comments removed.
            final String selector = stripComments(css.substring(position, open)).trim();
            // A '}' in the selector text means the braces do not form a flat rule, so the block is
            // skipped by brace depth.
            if (selector.startsWith("@") || selector.contains("}")) {
                position = skipBlock(css, open);
                continue;
            }
            final int close = css.indexOf('}', open);
            // An unterminated final rule is dropped and parsing stops.
            if (close < 0) break;
            final Map<String, String> declarations = new LinkedHashMap<>();
            for (final String declaration : split(stripComments(css.substring(open + 1, close)))) {
                final int colon = declaration.indexOf(':');
                if (colon < 0) continue;
                final String name = declaration.substring(0, colon).trim();
                if (name.startsWith("--")) {
                    // Names are stored without the leading "--", and only custom properties are
                    // kept; a repeated name in one block keeps the last value.
                    declarations.put(name.substring(2), declaration.substring(colon + 1).trim());
                }
            }
            // Rules without custom properties are not recorded, so a selector absent from the map
            // means there is nothing to merge.
            if (!declarations.isEmpty()) {
                for (final String key : selector.split(",")) {
                    // Each selector in a comma list gets the declarations, with inner whitespace
                    // collapsed so ".menus   .x" is found by the ".menus .x" lookup.
                    rules.computeIfAbsent(key.trim().replaceAll("\\s+", " "), ignored -> new LinkedHashMap<>())
                            .putAll(declarations);
                }
            }
            position = close + 1;
        }
    }

    /** Splits on ';' outside parentheses so data URIs with ';' keep their declaration value intact. */
    private static List<String> split(final String body) {
        final List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < body.length(); i++) {
            final char c = body.charAt(i);
            if (c == '(') depth++;
            else if (c == ')') depth = Math.max(0, depth - 1);
            else if (c == ';' && depth == 0) {
                parts.add(body.substring(start, i));
                start = i + 1;
            }
        }
        // The trailing piece is always added, even when empty; pieces without ':' are ignored by
        // the caller.
        parts.add(body.substring(start));
        return parts;
    }

    /**
     * Starts at the opening brace and returns the index just past its matching '}', or the end of
     * the input when the block is unterminated.
     */
    private static int skipBlock(final String css, final int open) {
        int depth = 0;
        for (int i = open; i < css.length(); i++) {
            final char c = css.charAt(i);
            if (c == '{') depth++;
            else if (c == '}' && --depth == 0) return i + 1;
        }
        return css.length();
    }

    private static String stripComments(final String value) {
        // DOTALL and the non-greedy match remove multi-line comments one by one without merging
        // text between them.
        return value.replaceAll("(?s)/\\*.*?\\*/", "");
    }

    /**
     * The resolved variables of one cascade. Lookups resolve nested {@code var()} references and
     * fallbacks and keep their unit suffixes so callers control the interpretation.
     */
    public static final class Values {
        private final Map<String, String> values;

        Values(final Map<String, String> values) {
            this.values = values;
        }

        public String raw(final String name) {
            return resolve(values.get(name), 0);
        }

        private String resolve(final String value, final int depth) {
            // The depth cap stops cyclic references such as a -> b -> a, leaving the unresolved
            // text at that point.
            if (value == null || depth > 16 || !value.contains("var(")) return value;
            final Matcher matcher = Pattern.compile("var\\(--([A-Za-z0-9_-]+)(?:,([^)]*))?\\)").matcher(value);
            final StringBuilder out = new StringBuilder();
            while (matcher.find()) {
                // Keys are stored without "--", matching group 1.
                String replacement = values.get(matcher.group(1));
                // An unknown variable with no fallback becomes an empty string.
                if (replacement == null) replacement = matcher.group(2) == null ? "" : matcher.group(2).trim();
                // quoteReplacement keeps '$' and '\' in values from being read as group
                // references.
                matcher.appendReplacement(out, Matcher.quoteReplacement(resolve(replacement, depth + 1)));
            }
            matcher.appendTail(out);
            return out.toString();
        }

        public float length(final String name, final float fallback) {
            return parseLength(raw(name), fallback);
        }

        /** CSS-shorthand [top, right, bottom, left] in GUI pixels; missing components repeat per shorthand rules. */
        public float[] lengths(final String name) {
            final String raw = raw(name);
            // A missing property yields four zeros.
            if (raw == null) return new float[4];
            final String[] parts = raw.trim().split("\\s+");
            final float[] out = new float[4];
            for (int index = 0; index < 4; index++) {
                // One value applies to all sides, two are vertical/horizontal, three are
                // top/horizontal/bottom, and only the first four are used. Example: "1rem 2px"
                // gives [5, 1, 5, 1].
                final int part = switch (parts.length) {
                    case 1 -> 0;
                    case 2 -> index % 2;
                    case 3 -> index == 3 ? 1 : index;
                    default -> Math.min(index, parts.length - 1);
                };
                out[index] = parseLength(parts[part], 0f);
            }
            return out;
        }

        public int color(final String name, final int fallback) {
            return parseColor(raw(name), fallback);
        }

        /** Resolves a {@code url("hbui/assets/...")} value to its image path, or {@code null} when there is none. */
        public String image(final String name) {
            final String value = raw(name);
            if (value == null) return null;
            // Accepts optional quotes and a leading slash; the result always starts with
            // "hbui/assets/".
            final Matcher matcher = Pattern.compile("url\\(\"?/?(hbui/assets/[^\")]+)\"?\\)").matcher(value);
            return matcher.find() ? matcher.group(1) : null;
        }

        /** Nine-slice inset lengths: {@code [4 28 0 28 fill]} -> four texel values, fill ignored. */
        public int[] slice(final String name) {
            final String value = raw(name);
            final int[] out = new int[4];
            if (value == null) return out;
            // Parts follow the same shorthand expansion as lengths(). An unparsable part becomes
            // 0.
            final String[] parts = value.replace("fill", "").trim().split("\\s+");
            for (int index = 0; index < 4 && parts.length > 0; index++) {
                final int part = switch (parts.length) {
                    case 1 -> 0;
                    case 2 -> index % 2;
                    case 3 -> index == 3 ? 1 : index;
                    default -> Math.min(index, parts.length - 1);
                };
                try {
                    out[index] = Math.round(Float.parseFloat(parts[part]));
                } catch (final NumberFormatException ignored) {
                    out[index] = 0;
                }
            }
            return out;
        }
    }

    static float parseLength(final String value, final float fallback) {
        if (value == null) return fallback;
        final String text = value.trim().toLowerCase(Locale.ROOT);
        try {
            if (text.endsWith("rem")) {
                // Example: "2rem" gives 10 GUI pixels, and "4px" gives 2.
                return Float.parseFloat(text.substring(0, text.length() - 3)) * GUI_PIXELS_PER_REM;
            } else if (text.endsWith("px")) {
                return Float.parseFloat(text.substring(0, text.length() - 2)) * GUI_PIXELS_PER_REM / 10f;
            } else {
                // Bare numbers are not treated as lengths and yield the fallback; a unitless zero
                // is a real reset, though, so preserve it against the fallback.
                final float number = Float.parseFloat(text);
                return number == 0f ? 0f : fallback;
            }
        } catch (final NumberFormatException ignored) {
            return fallback;
        }
    }

    static int parseColor(final String value, final int fallback) {
        if (value == null) return fallback;
        final String text = value.trim().toLowerCase(Locale.ROOT);
        // "transparent" maps to fully transparent black.
        if (text.equals("transparent")) return 0;
        try {
            if (text.startsWith("#")) {
                final String hex = text.substring(1);
                return switch (hex.length()) {
                    // "#abc" expands to "#aabbcc" and is made opaque.
                    case 3 -> 0xFF000000 | Integer.parseInt(
                            "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2), 16);
                    case 6 -> 0xFF000000 | Integer.parseInt(hex, 16);
                    // parseUnsignedInt is needed because alpha 0x80 or higher overflows a signed
                    // int. Example: "#11223380" gives 0x80112233.
                    case 8 -> Integer.parseUnsignedInt(hex.substring(6) + hex.substring(0, 6), 16); // RGBA -> ARGB
                    default -> fallback;
                };
            } else if (text.startsWith("rgb")) {
                // Only the comma-separated form is read. Channels are masked to 8 bits, and alpha
                // is clamped to 0..1 and scaled. Example: rgba(255,0,0,0.5) gives 0x80FF0000.
                final String[] parts = text.substring(text.indexOf('(') + 1, text.lastIndexOf(')')).split(",");
                final int red = Integer.parseInt(parts[0].trim());
                final int green = Integer.parseInt(parts[1].trim());
                final int blue = Integer.parseInt(parts[2].trim());
                final float alpha = parts.length > 3 ? Float.parseFloat(parts[3].trim()) : 1f;
                return Math.round(Math.clamp(alpha, 0f, 1f) * 255f) << 24
                        | (red & 0xFF) << 16 | (green & 0xFF) << 8 | (blue & 0xFF);
            } else {
                return fallback;
            }
        } catch (final RuntimeException ignored) {
            return fallback;
        }
    }
}
