// Stand-in for the game's interface net.minecraft.server.packs.PackResources.
package net.minecraft.server.packs;

import java.io.InputStream;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

public interface PackResources extends AutoCloseable {
    IoSupplier<InputStream> getRootResource(String... path);

    IoSupplier<InputStream> getResource(PackType type, Identifier location);

    PackLocationInfo location();

    default String packId() {
        return location().id();
    }

    /**
     * close does nothing by default here; the game leaves close abstract.
     */
    @Override
    default void close() {
    }
}
