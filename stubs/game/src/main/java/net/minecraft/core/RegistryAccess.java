// Stand-in for the game's interface net.minecraft.core.RegistryAccess: the registries a level knows, by registry key.
package net.minecraft.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceKey;

public class RegistryAccess {
    private final Map<ResourceKey<?>, Registry<?>> registries = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> Registry<T> lookupOrThrow(final ResourceKey<? extends Registry<? extends T>> key) {
        return (Registry<T>) this.registries.computeIfAbsent(key, missing -> new MappedRegistry<>((ResourceKey<Registry<T>>) missing));
    }
}
