package net.draberia.viabedrock.api.model;

import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * A block state by block name and property values, compared by value. A name without a namespace
 * is in the minecraft namespace.
 */
public record BlockState(String namespace, String identifier, Map<String, String> properties) {

    public BlockState {
        properties = Map.copyOf(properties);
    }

    /**
     * Takes a name with or without a namespace, such as "minecraft:stone" or "stone".
     */
    public BlockState(final String identifier, final Map<String, String> properties) {
        this(identifier.contains(":") ? identifier.substring(0, identifier.indexOf(':')) : "minecraft",
            identifier.contains(":") ? identifier.substring(identifier.indexOf(':') + 1) : identifier,
            properties);
    }

    public String namespacedIdentifier() {
        return this.namespace + ":" + this.identifier;
    }

    public boolean hasProperty(final String key, final String value) {
        return value.equals(this.properties.get(key));
    }

    public BlockState withProperty(final String key, final String value) {
        return this.withProperties(Map.of(key, value));
    }

    public BlockState withProperties(final Map<String, String> properties) {
        final Map<String, String> merged = new TreeMap<>(this.properties);
        merged.putAll(properties);
        return new BlockState(this.namespace, this.identifier, merged);
    }

    /**
     * The Java form, such as "minecraft:oak_stairs[facing=north,half=top]", with the properties
     * sorted by name.
     */
    public String toBlockStateString() {
        if (this.properties.isEmpty()) {
            return this.namespacedIdentifier();
        }
        return this.namespacedIdentifier() + new TreeMap<>(this.properties).entrySet().stream()
            .map(entry -> entry.getKey() + "=" + entry.getValue())
            .collect(Collectors.joining(",", "[", "]"));
    }

}
