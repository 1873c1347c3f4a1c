/*
 * Round-trips death locations through the payload codec and checks that the decoded payload gives
 * the recovery compass target as a dimension and block position, or none.
 */
package com.viaversion.viafabricplus.bedrock.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Optional;

import com.viaversion.viaversion.api.minecraft.GlobalBlockPosition;
import io.netty.buffer.Unpooled;
import net.draberia.viabedrock.api.model.LastDeathLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

class LastDeathLocationPayloadTest {

    /**
     * Encodes into a fresh unpooled buffer and decodes from that same buffer, so each check covers
     * both directions of the codec.
     */
    private static LastDeathLocationPayload received(final LastDeathLocation location) {
        final RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), new RegistryAccess());
        LastDeathLocationPayload.CODEC.encode(buffer, new LastDeathLocationPayload(location));
        return LastDeathLocationPayload.CODEC.decode(buffer);
    }

    /**
     * The received death location becomes the recovery compass target in its dimension; a
     * player who has not died has none.
     */
    @Test
    void receivedLocationBecomesTheCompassTarget() {
        assertEquals(Optional.of(GlobalPos.of(Level.OVERWORLD, new BlockPos(10, 64, -3))),
                received(new LastDeathLocation(new GlobalBlockPosition("minecraft:overworld", 10, 64, -3))).javaLocation());
        // The NONE location must also survive the round trip and decode to an empty target rather
        // than to a position.
        assertEquals(Optional.empty(), received(LastDeathLocation.NONE).javaLocation());
    }
}
