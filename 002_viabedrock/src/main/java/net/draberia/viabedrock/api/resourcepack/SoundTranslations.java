package net.draberia.viabedrock.api.resourcepack;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.resourcepack.definition.TextDefinitions;

/**
 * The texts of the .lang files of pack layers (path to bytes, bottom to top), per locale. Subtitle
 * keys of sounds are looked up here.
 */
public final class SoundTranslations {

    private final Map<String, Map<String, String>> locales;

    public SoundTranslations(final List<Map<String, byte[]>> layers) {
        this(new HashMap<>(), layers);
    }

    private SoundTranslations(final Map<String, Map<String, String>> inherited, final List<Map<String, byte[]>> layers) {
        final Map<String, Map<String, String>> locales = new HashMap<>();
        inherited.forEach((locale, texts) -> locales.put(locale, new HashMap<>(texts)));
        for (final Map<String, byte[]> layer : layers) {
            layer.forEach((path, bytes) -> {
                if (path.startsWith("texts/") && path.endsWith(".lang") && path.indexOf('/', 6) < 0) {
                    final String locale = path.substring(6, path.length() - 5);
                    TextDefinitions.parse(new String(bytes, StandardCharsets.UTF_8), locales.computeIfAbsent(locale, unused -> new HashMap<>()));
                }
            });
        }
        this.locales = locales;
    }

    /**
     * A new translation set with the given layers above this one's.
     */
    public SoundTranslations withOverrides(final List<Map<String, byte[]>> layers) {
        return new SoundTranslations(this.locales, new ArrayList<>(layers));
    }

    /**
     * The text in the locale, else in en_US, else the key itself.
     */
    public String translate(final String key, final String locale) {
        final Map<String, String> texts = this.locales.get(locale);
        if (texts != null && texts.containsKey(key)) {
            return texts.get(key);
        }
        final Map<String, String> fallback = this.locales.get("en_US");
        return fallback != null && fallback.containsKey(key) ? fallback.get(key) : key;
    }

}
