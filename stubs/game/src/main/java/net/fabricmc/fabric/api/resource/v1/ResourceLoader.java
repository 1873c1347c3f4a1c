// Stand-in for the loader API's resource loader: reload listeners registered per pack type, kept in order.
package net.fabricmc.fabric.api.resource.v1;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;

public final class ResourceLoader {
    private static final Map<PackType, ResourceLoader> LOADERS = new EnumMap<>(PackType.class);
    private final Map<Identifier, PreparableReloadListener> reloaders = new LinkedHashMap<>();

    private ResourceLoader() {
    }

    public static synchronized ResourceLoader get(final PackType type) {
        return LOADERS.computeIfAbsent(type, ignored -> new ResourceLoader());
    }

    /**
     * This stub only records the reloader; Fabric API also runs it on each resource reload.
     */
    public void registerReloader(final Identifier id, final PreparableReloadListener reloader) {
        if (this.reloaders.putIfAbsent(id, reloader) != null) throw new IllegalStateException("Duplicate reloader " + id);
    }
}
