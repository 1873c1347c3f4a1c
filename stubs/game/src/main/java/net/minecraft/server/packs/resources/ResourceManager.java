// Stand-in for the game's interface net.minecraft.server.packs.resources.ResourceManager.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public interface ResourceManager {
    Stream<PackResources> listPacks();

    default List<Resource> getResourceStack(final Identifier location) {
        return listPacks().map(pack -> {
            // Always asks each pack for client assets, whereas the game's manager looks up the
            // pack type it was built for.
            final IoSupplier<InputStream> supplier = pack.getResource(PackType.CLIENT_RESOURCES, location);
            return supplier == null ? null : new Resource(pack, supplier);
        }).filter(java.util.Objects::nonNull).toList();
    }

    default Optional<Resource> getResource(final Identifier location) {
        final List<Resource> stack = getResourceStack(location);
        return stack.isEmpty() ? Optional.empty() : Optional.of(stack.getLast());
    }

    default Resource getResourceOrThrow(final Identifier location) throws FileNotFoundException {
        return getResource(location).orElseThrow(() -> new FileNotFoundException(location.toString()));
    }

    default InputStream open(final Identifier location) throws IOException {
        return getResourceOrThrow(location).open();
    }
}
