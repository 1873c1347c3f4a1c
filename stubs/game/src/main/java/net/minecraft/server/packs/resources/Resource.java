// Stand-in for the game's class net.minecraft.server.packs.resources.Resource: a file of one pack.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import net.minecraft.server.packs.PackResources;

public class Resource {
    private final PackResources source;
    private final IoSupplier<InputStream> streamSupplier;

    public Resource(final PackResources source, final IoSupplier<InputStream> streamSupplier) {
        this.source = source;
        this.streamSupplier = streamSupplier;
    }

    public PackResources source() {
        return this.source;
    }

    public InputStream open() throws IOException {
        return this.streamSupplier.get();
    }
}
