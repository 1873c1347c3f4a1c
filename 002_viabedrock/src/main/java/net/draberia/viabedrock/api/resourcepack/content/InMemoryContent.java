/*
 * Keeps a pack's files in a LinkedHashMap, so paths() and therefore toZip list them in the order
 * each path was first added, along with a set of the paths to be written uncompressed.
 */
package net.draberia.viabedrock.api.resourcepack.content;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Content held in memory, in the order the files were added.
 */
public class InMemoryContent extends Content {

    protected final Map<String, byte[]> content = new LinkedHashMap<>();
    private final Set<String> stored = new HashSet<>();

    @Override
    public byte[] get(final String path) {
        return this.content.get(path);
    }

    @Override
    public void put(final String path, final byte[] data) {
        this.content.put(path, data);
        // Overwriting a path with put clears its stored mark, so the file is compressed again;
        // re-putting an existing path keeps its first position in the order.
        this.stored.remove(path);
    }

    @Override
    public void putStored(final String path, final byte[] data) {
        this.content.put(path, data);
        this.stored.add(path);
    }

    @Override
    public boolean contains(final String path) {
        return this.content.containsKey(path);
    }

    @Override
    protected Collection<String> paths() {
        return this.content.keySet();
    }

    @Override
    protected boolean isStored(final String path) {
        return this.stored.contains(path);
    }

}
