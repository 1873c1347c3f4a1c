package com.viaversion.viafabricplus.bedrock.creative;

import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.type.types.version.VersionedTypes;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

/** Turns the translator's Java-protocol items, such as catalog and recipe previews, into game stacks. */
public final class BedrockCreativeCatalog {
    private BedrockCreativeCatalog() {
    }

    /**
     * Goes through the wire form the translator would send the item in, so the game's own codec
     * reads its components. A malformed item throws.
     */
    public static ItemStack toNative(final Item item, final RegistryAccess registries) {
        final ByteBuf buffer = Unpooled.buffer();
        try {
            VersionedTypes.V26_3.item.write(buffer, item);
            return ItemStack.OPTIONAL_STREAM_CODEC.decode(new RegistryFriendlyByteBuf(buffer, registries));
        } finally {
            buffer.release();
        }
    }
}
