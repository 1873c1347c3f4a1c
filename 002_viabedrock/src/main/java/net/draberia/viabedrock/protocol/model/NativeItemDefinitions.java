package net.draberia.viabedrock.protocol.model;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The item definitions of one registry, by runtime id and by name, each carrying what its owner
 * knows about the item (the receiver).
 */
public final class NativeItemDefinitions<R> {

    private final Map<Integer, Definition<R>> byId = new LinkedHashMap<>();
    private final Map<String, Definition<R>> byName = new HashMap<>();

    /**
     * A later definition with the same id or name replaces the earlier one.
     */
    public Definition<R> define(final int id, final String identifier, final R receiver) {
        final Definition<R> definition = new Definition<>(id, identifier, receiver);
        this.byId.put(id, definition);
        this.byName.put(identifier, definition);
        return definition;
    }

    public Definition<R> definition(final int id) {
        return this.byId.get(id);
    }

    /**
     * An unknown name gives a lookup without a definition; the auxiliary value is kept either way.
     */
    public Lookup<R> lookup(final String identifier, final int auxiliary) {
        return new Lookup<>(this.byName.get(identifier), auxiliary);
    }

    public Collection<Definition<R>> definitions() {
        return Collections.unmodifiableCollection(this.byId.values());
    }

    public record Definition<R>(int id, String identifier, R receiver) {
    }

    public record Lookup<R>(Definition<R> definition, int auxiliary) {
    }

}
