/*
 * Read-only map that overlays a top map on a base map, with a set of keys hidden from the base.
 * Single-key lookups check top, then base, without copying. Size, emptiness and iteration instead
 * use a flattened copy that is built on first need and then cached. A base that is already a layer
 * is used as it is, so layers can stack; any other base is copied with Map.copyOf.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class BedrockQueryLayer extends AbstractMap<String, Object> {
    private final Map<String, ?> base;
    private final Map<String, ?> top;
    private final Set<String> hidden;
    /**
     * Flattened view built on first use and cached afterwards.
     */
    private Map<String, Object> merged;

    private BedrockQueryLayer(final Map<String, ?> base, final Set<String> hidden, final Map<String, ?> top) {
        this.base = base;
        this.hidden = hidden;
        this.top = top;
    }

    /**
     * Copies top; with an empty top it returns the base layer itself, or a plain immutable copy of
     * the base.
     */
    public static Map<String, Object> of(final Map<String, ?> base, final Map<String, ?> top) {
        final Map<String, ?> frozenBase = immutable(base);
        if (top.isEmpty()) return frozenBase instanceof final BedrockQueryLayer layer ? layer : Map.copyOf(frozenBase);
        return new BedrockQueryLayer(frozenBase, Set.of(), Map.copyOf(top));
    }

    /**
     * Wraps top in an unmodifiable view instead of copying it, so the caller's later changes to
     * top show through lookups.
     */
    public static Map<String, Object> owning(final Map<String, ?> base, final Map<String, ?> top) {
        final Map<String, ?> frozenBase = immutable(base);
        if (top.isEmpty()) return frozenBase instanceof final BedrockQueryLayer layer ? layer : Map.copyOf(frozenBase);
        return new BedrockQueryLayer(frozenBase, Set.of(), Collections.unmodifiableMap(top));
    }

    /**
     * Always builds a layer, even for an empty top, so the hidden keys still take effect.
     */
    public static Map<String, Object> owning(
            final Map<String, ?> base,
            final Set<String> hidden,
            final Map<String, ?> top
    ) {
        return new BedrockQueryLayer(immutable(base), hidden, Collections.unmodifiableMap(top));
    }

    static boolean frozen(final Map<String, ?> queries) {
        return queries instanceof BedrockQueryLayer;
    }

    private static Map<String, ?> immutable(final Map<String, ?> map) {
        return map instanceof BedrockQueryLayer ? map : Map.copyOf(map);
    }

    @Override
    public Object get(final Object key) {
        final Object value = top.get(key);
        // A null from top counts as absent, so the lookup falls through to base unless the key is
        // hidden.
        return value == null && !hidden.contains(key) ? base.get(key) : value;
    }

    @Override
    public boolean containsKey(final Object key) {
        return top.containsKey(key) || (!hidden.contains(key) && base.containsKey(key));
    }

    @Override
    public boolean isEmpty() {
        // A non-empty top answers false at once, without building the merged map.
        return top.isEmpty() && merged().isEmpty();
    }

    @Override
    public int size() {
        return merged().size();
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        return merged().entrySet();
    }

    // Lazily flattens the layers: base without hidden keys, overridden by top
    private Map<String, Object> merged() {
        if (merged == null) {
            final Map<String, Object> merged = new HashMap<>(base);
            merged.keySet().removeAll(hidden);
            merged.putAll(top);
            this.merged = Map.copyOf(merged);
        }
        return merged;
    }
}
