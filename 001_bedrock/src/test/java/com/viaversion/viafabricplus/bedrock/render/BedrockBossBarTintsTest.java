package com.viaversion.viafabricplus.bedrock.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.UUID;

import io.netty.buffer.Unpooled;
import net.draberia.viabedrock.api.model.NativeBossBarTints;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import org.junit.jupiter.api.Test;

class BedrockBossBarTintsTest {

    /**
     * The tints payload goes over the wire and is applied: each bar gets its color as opaque
     * ARGB, and the next update replaces every tint, so a bar left out loses its own.
     */
    @Test
    void receivedTintsColorTheirBarsUntilTheNextUpdate() {
        final UUID first = new UUID(1, 2);
        final UUID second = new UUID(3, 4);
        final RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), new RegistryAccess());
        BossBarTintPayload.CODEC.encode(buffer, new BossBarTintPayload(new NativeBossBarTints(List.of(
                new NativeBossBarTints.Bar(first, 0x3366CC), new NativeBossBarTints.Bar(second, 0x000000)))));
        BedrockBossBarTints.accept(BossBarTintPayload.CODEC.decode(buffer).tints());
        assertEquals(0xFF3366CC, BedrockBossBarTints.argb(first));
        assertEquals(0xFF000000, BedrockBossBarTints.argb(second));

        BedrockBossBarTints.accept(new NativeBossBarTints(List.of(new NativeBossBarTints.Bar(second, 0x112233))));
        assertNull(BedrockBossBarTints.argb(first));
        assertEquals(0xFF112233, BedrockBossBarTints.argb(second));
        BedrockBossBarTints.clear();
    }
}
