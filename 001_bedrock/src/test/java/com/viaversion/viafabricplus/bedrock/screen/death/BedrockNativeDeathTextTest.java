/*
 * Checks that an exact death reason sent by the translator sticks to the context it came with. The
 * payload is encoded and decoded through its codec, then handed to the store for one connection.
 * Lookups must name the same connection, actor lifetime and projected text, and clear() wipes the
 * store.
 */
package com.viaversion.viafabricplus.bedrock.screen.death;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.netty.buffer.Unpooled;

import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.draberia.viabedrock.api.model.NativeDeathText;
import org.junit.jupiter.api.Test;

class BedrockNativeDeathTextTest {

    /**
     * The exact reason from the translator's payload shows only for its connection, actor lifetime
     * and projected text, and is gone after a disconnect clears it.
     */
    @Test
    void exactReasonBelongsToItsConnectionAndLifetime() {
        final UUID lifetime = UUID.randomUUID();
        final RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), new RegistryAccess());
        // Round-trips through the payload codec so the test reads the decoded text, not the object
        // it built.
        NativeDeathTextPayload.CODEC.encode(buffer, new NativeDeathTextPayload(new NativeDeathText(lifetime, "Steve died", "Steve was slain by §cZombie")));
        final NativeDeathTextPayload payload = NativeDeathTextPayload.CODEC.decode(buffer);
        final Connection connection = new Connection();
        BedrockNativeDeathText.accept(connection, payload.text());
        // A match on connection, lifetime and projected text returns the source text with its
        // formatting code kept.
        assertEquals("Steve was slain by §cZombie", BedrockNativeDeathText.source(connection, lifetime, "Steve died"));
        // Any one of the three keys differing gives null: first a new connection, then a new
        // lifetime, then other projected text.
        assertNull(BedrockNativeDeathText.source(new Connection(), lifetime, "Steve died"));
        assertNull(BedrockNativeDeathText.source(connection, UUID.randomUUID(), "Steve died"));
        assertNull(BedrockNativeDeathText.source(connection, lifetime, "Alex died"));
        BedrockNativeDeathText.clear();
        assertNull(BedrockNativeDeathText.source(connection, lifetime, "Steve died"));
    }
}
