package net.draberia.viabedrock.api.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToLongFunction;

/**
 * A map from strings whose values are listed in the order of a hash table keyed by the given
 * 64-bit hash: by unsigned hash, then by first insertion.
 */
public final class NativeStringMap<V> {

    private final ToLongFunction<String> hash;
    private final Map<String, V> entries = new LinkedHashMap<>();

    public NativeStringMap(final ToLongFunction<String> hash) {
        this.hash = hash;
    }

    /**
     * Sets the value of the key; a key put again keeps its place.
     */
    public void put(final String key, final V value) {
        this.entries.put(key, value);
    }

    public List<V> values() {
        final List<Map.Entry<String, V>> ordered = new ArrayList<>(this.entries.entrySet());
        ordered.sort(Comparator.comparing(entry -> this.hash.applyAsLong(entry.getKey()), Long::compareUnsigned));
        return ordered.stream().map(Map.Entry::getValue).toList();
    }

}
