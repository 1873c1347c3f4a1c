// Stand-in for the host mod's version list metadata: the icon of each version, from the block atlas.
package com.viaversion.viafabricplus.screen.impl.protocol;

import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.sprite.SpriteId;
import net.minecraft.resources.Identifier;

public final class ProtocolVersionMetadata {

    private ProtocolVersionMetadata() {
    }

    public static SpriteId icon(final ProtocolVersion version) {
        return sprite("block/grass_block_side");
    }

    public static SpriteId sprite(final String path) {
        return new SpriteId(TextureAtlas.LOCATION_BLOCKS, Identifier.withDefaultNamespace(path));
    }
}
