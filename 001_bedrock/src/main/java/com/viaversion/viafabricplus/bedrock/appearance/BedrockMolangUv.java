/*
 * Exposes a UV pair to the Molang runtime as an object value with read-only u and v members,
 * matched case-insensitively.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.util.Locale;
import java.util.Map;

import org.redlance.mocha.runtime.value.ObjectProperty;
import org.redlance.mocha.runtime.value.ObjectValue;
import org.redlance.mocha.runtime.value.Value;

public record BedrockMolangUv(float u, float v) implements ObjectValue {
    public static final BedrockMolangUv ZERO = new BedrockMolangUv(0, 0);

    public ObjectProperty getProperty(final String name) {
        return switch (name.toLowerCase(Locale.ROOT)) {
            case "u" -> ObjectProperty.property(Value.of(u), true);
            case "v" -> ObjectProperty.property(Value.of(v), true);
            // Any other member name returns null.
            default -> null;
        };
    }

    @Override
    public java.util.Map<String, ObjectProperty> entries() {
        // Builds a fresh map on each call from the same lookups getProperty performs.
        return Map.of("u", getProperty("u"), "v", getProperty("v"));
    }
}
