package com.viaversion.viafabricplus.bedrock.render.fog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.model.FogState;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;

import org.junit.jupiter.api.Test;

class FogSessionTest {
    /**
     * A fog state arrives over the wire and becomes the session's state; one still in flight from
     * an earlier connection is dropped, and a cleared session is empty again.
     */
    @Test
    void fogStatesBelongToTheirConnection() {
        final FogState state = new FogState(List.of(new FogState.Layer("minecraft:fog_default", Map.of())), Map.of(), Map.of());
        final RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), new RegistryAccess());
        FogPayload.CODEC.encode(buffer, new FogPayload(state));
        final FogState received = FogPayload.CODEC.decode(buffer).state();

        final FogSession session = new FogSession();
        final long old = session.begin();
        final long current = session.begin();
        session.accept(old, received);
        assertEquals(FogState.EMPTY, session.snapshot());
        session.accept(current, received);
        assertEquals(state, session.snapshot());
        session.clear();
        session.accept(current, received);
        assertEquals(FogState.EMPTY, session.snapshot());
    }
}
