// Stand-in for the game's interface net.minecraft.core.Registry.
package net.minecraft.core;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends Iterable<T> {
    Identifier ROOT_REGISTRY_NAME = Identifier.withDefaultNamespace("root");

    /**
     * The game casts to its writable registry and passes registration info; this stub casts to
     * MappedRegistry, so any other registry fails the cast.
     */
    static <V, T extends V> T register(final Registry<V> registry, final ResourceKey<V> key, final T value) {
        ((MappedRegistry<V>) registry).register(key, value);
        return value;
    }

    static <V, T extends V> T register(final Registry<V> registry, final Identifier id, final T value) {
        return register(registry, ResourceKey.create(registry.key(), id), value);
    }

    ResourceKey<? extends Registry<T>> key();

    Identifier getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    int getId(T value);

    T byId(int id);

    T getValue(Identifier id);

    T getValue(ResourceKey<T> key);

    default Optional<T> getOptional(final Identifier id) {
        return Optional.ofNullable(getValue(id));
    }

    boolean containsKey(Identifier id);

    Optional<Holder.Reference<T>> get(int id);

    Optional<Holder.Reference<T>> get(ResourceKey<T> key);

    Optional<Holder.Reference<T>> get(Identifier id);

    Optional<List<Holder<T>>> get(TagKey<T> tag);

    Holder.Reference<T> getOrThrow(ResourceKey<T> key);

    Holder<T> wrapAsHolder(T value);

    Stream<Holder.Reference<T>> listElements();

    Stream<T> stream();

    int size();
}
