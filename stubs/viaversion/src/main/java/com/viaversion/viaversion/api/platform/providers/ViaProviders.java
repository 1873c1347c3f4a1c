// Working replacement of the packet library's ViaProviders: the providers the platform chose, by the type they replace.
package com.viaversion.viaversion.api.platform.providers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ViaProviders {

    private final Map<Class<?>, Object> providers = new ConcurrentHashMap<>();

    /** Uses provider in place of the given type's default. */
    public <T> void use(final Class<T> type, final T provider) {
        this.providers.put(type, provider);
    }

    /** The provider used for the type, or null when the platform chose none. */
    public <T> T get(final Class<T> type) {
        return type.cast(this.providers.get(type));
    }
}
