package net.draberia.viabedrock.api.resourcepack.definition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.resourcepack.ResourcePack;

/**
 * The en_US texts of the packs (texts/en_US.lang), a higher pack's line replacing a lower one's.
 */
public class TextDefinitions {

    private final Map<String, String> translations = new HashMap<>();

    /**
     * @param bottomToTop the packs from the lowest to the highest
     */
    public TextDefinitions(final List<ResourcePack> bottomToTop) {
        for (final ResourcePack pack : bottomToTop) {
            final String lang = pack.content().getString("texts/en_US.lang");
            if (lang != null) {
                parse(lang, this.translations);
            }
        }
    }

    /**
     * Reads "key=value" lines into the map. "##" starts a comment, also after a value, where the
     * whitespace before it is dropped too; lines without "=" are skipped.
     */
    public static void parse(final String lang, final Map<String, String> into) {
        for (String line : lang.split("\r?\n")) {
            final int comment = line.indexOf("##");
            if (comment >= 0) {
                line = line.substring(0, comment);
            }
            final int separator = line.indexOf('=');
            if (separator <= 0) continue;
            into.put(line.substring(0, separator).trim(), line.substring(separator + 1).stripTrailing());
        }
    }

    /**
     * The text of the key, or null if no pack has it.
     */
    public String get(final String key) {
        return this.translations.get(key);
    }

    /**
     * The text of the key with the arguments put in: "%s" takes the next one, "%1$s" and "%1" the
     * numbered one, "%%" is a percent sign. An unknown key gives the key itself.
     */
    public String translate(final String key, final Object... args) {
        final String text = this.translations.getOrDefault(key, key);
        final StringBuilder result = new StringBuilder(text.length());
        int next = 0;
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c != '%' || i + 1 >= text.length()) {
                result.append(c);
                continue;
            }
            final char after = text.charAt(i + 1);
            if (after == '%') {
                result.append('%');
                i++;
            } else if (after == 's' || after == 'd') {
                result.append(next < args.length ? args[next] : "");
                next++;
                i++;
            } else if (Character.isDigit(after)) {
                int end = i + 1;
                while (end < text.length() && Character.isDigit(text.charAt(end))) end++;
                final int index = Integer.parseInt(text.substring(i + 1, end)) - 1;
                if (text.startsWith("$s", end) || text.startsWith("$d", end)) end += 2;
                result.append(index >= 0 && index < args.length ? args[index] : "");
                i = end - 1;
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

}
