// Stand-in for the loader: reads each fabric.mod.json on the class path, then creates and calls the "main" entrypoints and after them the "client" ones.
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();
    private static final String METADATA = "fabric.mod.json";

    private final Map<String, Mod> mods = Collections.synchronizedMap(new LinkedHashMap<>());
    private ClassLoader classLoader = FabricLoaderImpl.class.getClassLoader();

    private FabricLoaderImpl() {
    }

    /**
     * Reads every fabric.mod.json that the class loader sees. A mod id seen twice is an error.
     */
    public void load(final ClassLoader classLoader) throws IOException {
        this.classLoader = classLoader;
        final Enumeration<URL> resources = classLoader.getResources(METADATA);
        while (resources.hasMoreElements()) {
            final URL url = resources.nextElement();
            final Mod mod;
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                mod = Mod.read(JsonParser.parseReader(reader).getAsJsonObject(), url);
            }
            if (this.mods.putIfAbsent(mod.id(), mod) != null) {
                throw new IllegalStateException("Mod " + mod.id() + " is present twice: " + url);
            }
        }
    }

    /**
     * Calls each mod's "main" entrypoints, then each mod's "client" entrypoints, in the order they
     * are listed.
     */
    public void start() throws ReflectiveOperationException {
        for (final Mod mod : this.mods()) {
            for (final String name : mod.entrypoints("main")) {
                this.create(name, ModInitializer.class).onInitialize();
            }
        }
        for (final Mod mod : this.mods()) {
            for (final String name : mod.entrypoints("client")) {
                this.create(name, ClientModInitializer.class).onInitializeClient();
            }
        }
    }

    @Override
    public boolean isModLoaded(final String id) {
        // Only mods read from a fabric.mod.json count here, unlike the real loader, which also
        // reports its built-in mods, such as minecraft, java and fabricloader, as loaded.
        return this.mods.containsKey(id);
    }

    public List<Mod> mods() {
        synchronized (this.mods) {
            return List.copyOf(this.mods.values());
        }
    }

    private <T> T create(final String name, final Class<T> type) throws ReflectiveOperationException {
        final Class<?> entrypoint;
        try {
            entrypoint = Class.forName(name, true, this.classLoader);
        } catch (final ClassNotFoundException e) {
            throw new IllegalStateException("Entrypoint " + name + " is not on the class path", e);
        }
        if (!type.isAssignableFrom(entrypoint)) {
            throw new IllegalStateException("Entrypoint " + name + " is not a " + type.getSimpleName());
        }
        // Only a plain class name with a no-argument constructor works here, whereas the real
        // loader's default adapter also takes Class::field and Class::method references.
        return type.cast(entrypoint.getDeclaredConstructor().newInstance());
    }

    /**
     * One fabric.mod.json: its id, entrypoint class names by kind and mixin config names.
     */
    public record Mod(String id, Map<String, List<String>> entrypoints, List<String> mixins) {

        static Mod read(final JsonObject json, final URL source) {
            if (!json.has("id")) {
                throw new IllegalStateException("No mod id in " + source);
            }
            final Map<String, List<String>> entrypoints = new LinkedHashMap<>();
            if (json.has("entrypoints")) {
                for (final Map.Entry<String, JsonElement> kind : json.getAsJsonObject("entrypoints").entrySet()) {
                    final List<String> names = new ArrayList<>();
                    // An entry is a class name, or an object whose "value" is one.
                    for (final JsonElement entry : kind.getValue().getAsJsonArray()) {
                        // The object's adapter is ignored, so every entry is built as a Java
                        // class, unlike the real loader, which uses the language adapter the entry
                        // names.
                        names.add(entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString());
                    }
                    entrypoints.put(kind.getKey(), List.copyOf(names));
                }
            }
            final List<String> mixins = new ArrayList<>();
            if (json.has("mixins")) {
                // An entry is a config name, or an object whose "config" is one.
                for (final JsonElement entry : json.getAsJsonArray("mixins")) {
                    mixins.add(entry.isJsonObject() ? entry.getAsJsonObject().get("config").getAsString() : entry.getAsString());
                }
            }
            return new Mod(json.get("id").getAsString(), Map.copyOf(entrypoints), List.copyOf(mixins));
        }

        public List<String> entrypoints(final String kind) {
            return this.entrypoints.getOrDefault(kind, List.of());
        }
    }
}
