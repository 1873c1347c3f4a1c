// Stand-in for the game's class net.minecraft.core.MappedRegistry: entries by key, id and value; tags bound by name.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<Identifier, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, List<Holder<T>>> tags = new HashMap<>();

    public MappedRegistry(final ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /**
     * This stub has no freeze, so a late register call never fails; the game's registry throws
     * once it is frozen.
     */
    public Holder.Reference<T> register(final ResourceKey<T> key, final T value) {
        if (this.byLocation.containsKey(key.identifier())) throw new IllegalStateException("Adding duplicate key '" + key + "' to registry");
        final Holder.Reference<T> holder = new Holder.Reference<>(key, value);
        this.byId.add(holder);
        this.byLocation.put(key.identifier(), holder);
        this.byValue.put(value, holder);
        return holder;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return this.key;
    }

    @Override
    public Identifier getKey(final T value) {
        final Holder.Reference<T> holder = this.byValue.get(value);
        return holder == null ? null : holder.key().identifier();
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(final T value) {
        return Optional.ofNullable(this.byValue.get(value)).map(Holder.Reference::key);
    }

    @Override
    public int getId(final T value) {
        final Holder.Reference<T> holder = this.byValue.get(value);
        return holder == null ? -1 : this.byId.indexOf(holder);
    }

    @Override
    public T byId(final int id) {
        return id >= 0 && id < this.byId.size() ? this.byId.get(id).value() : null;
    }

    @Override
    public T getValue(final Identifier id) {
        final Holder.Reference<T> holder = this.byLocation.get(id);
        return holder == null ? null : holder.value();
    }

    @Override
    public T getValue(final ResourceKey<T> key) {
        return getValue(key.identifier());
    }

    @Override
    public boolean containsKey(final Identifier id) {
        return this.byLocation.containsKey(id);
    }

    @Override
    public Optional<Holder.Reference<T>> get(final int id) {
        return id >= 0 && id < this.byId.size() ? Optional.of(this.byId.get(id)) : Optional.empty();
    }

    @Override
    public Optional<Holder.Reference<T>> get(final ResourceKey<T> key) {
        return get(key.identifier());
    }

    @Override
    public Optional<Holder.Reference<T>> get(final Identifier id) {
        return Optional.ofNullable(this.byLocation.get(id));
    }

    @Override
    public Optional<List<Holder<T>>> get(final TagKey<T> tag) {
        // Nothing here fills the tag map, so every tag lookup is empty, unlike the game, where
        // loaded tags are bound to the registry.
        return Optional.ofNullable(this.tags.get(tag));
    }

    @Override
    public Holder.Reference<T> getOrThrow(final ResourceKey<T> key) {
        return get(key).orElseThrow(() -> new IllegalStateException("Missing key in " + this.key + ": " + key));
    }

    @Override
    public Holder<T> wrapAsHolder(final T value) {
        final Holder.Reference<T> holder = this.byValue.get(value);
        return holder != null ? holder : Holder.direct(value);
    }

    @Override
    public Stream<Holder.Reference<T>> listElements() {
        return this.byId.stream();
    }

    @Override
    public Stream<T> stream() {
        return this.byId.stream().map(Holder.Reference::value);
    }

    @Override
    public int size() {
        return this.byId.size();
    }

    @Override
    public Iterator<T> iterator() {
        return stream().iterator();
    }
}
