/*
 * Exposes an RGBA colour to the Molang runtime as an object value whose r, g, b and a members are
 * read-only numbers. fromArgb unpacks a packed int into four channels in the 0 to 1 range.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.util.Locale;
import java.util.Map;

import org.redlance.mocha.runtime.value.ObjectProperty;
import org.redlance.mocha.runtime.value.ObjectValue;
import org.redlance.mocha.runtime.value.Value;

public record BedrockMolangColor(float r, float g, float b, float a) implements ObjectValue {
    public static final BedrockMolangColor ZERO = new BedrockMolangColor(0, 0, 0, 0);

    /**
     * Each byte is divided by 255, so 0x80FF0000 gives r 1, g 0, b 0 and a about 0.502. The
     * unsigned shift keeps alpha from going negative when the top bit is set.
     */
    public static BedrockMolangColor fromArgb(final int color) {
        return new BedrockMolangColor(
                ((color >>> 16) & 0xFF) / 255.0F,
                ((color >>> 8) & 0xFF) / 255.0F,
                (color & 0xFF) / 255.0F,
                (color >>> 24) / 255.0F
        );
    }

    public ObjectProperty getProperty(final String name) {
        // Member names match case-insensitively, and an unknown name yields null rather than a
        // default.
        return switch (name.toLowerCase(Locale.ROOT)) {
            case "r" -> ObjectProperty.property(Value.of(r), true);
            case "g" -> ObjectProperty.property(Value.of(g), true);
            case "b" -> ObjectProperty.property(Value.of(b), true);
            case "a" -> ObjectProperty.property(Value.of(a), true);
            default -> null;
        };
    }

    @Override
    public java.util.Map<String, ObjectProperty> entries() {
        return Map.of("r", getProperty("r"), "g", getProperty("g"), "b", getProperty("b"), "a", getProperty("a"));
    }
}
