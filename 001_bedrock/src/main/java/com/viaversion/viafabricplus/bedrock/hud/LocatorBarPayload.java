/*
 * Lets a LocatorBarSnapshot travel as a custom packet payload that is registered and looked up by
 * TYPE. Every instance reports the same Type, so all snapshots share one channel.
 */
package com.viaversion.viafabricplus.bedrock.hud;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.LocatorBarSnapshot;

/**
 * Carries the locator bar's waypoints on its channel, written and read with the snapshot's own
 * codec.
 */
public record LocatorBarPayload(LocatorBarSnapshot snapshot) implements CustomPacketPayload {
    public static final Type<LocatorBarPayload> TYPE = new Type<>(Identifier.parse(LocatorBarSnapshot.CHANNEL));
    /**
     * The writer reads the record component field directly, which gives the same value as
     * snapshot().
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LocatorBarPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> LocatorBarSnapshot.TYPE.write(buffer, payload.snapshot),
        buffer -> new LocatorBarPayload(LocatorBarSnapshot.TYPE.read(buffer))
    );

    @Override
    public Type<LocatorBarPayload> type() {
        return TYPE;
    }
}
