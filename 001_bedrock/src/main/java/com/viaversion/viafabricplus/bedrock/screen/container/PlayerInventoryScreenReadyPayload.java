package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.PlayerInventoryScreenReady;

/** The native player inventory screen of an opening is ready. */
public record PlayerInventoryScreenReadyPayload(PlayerInventoryScreenReady ready) implements CustomPacketPayload {
    /**
     * Wraps the ready notice for a native player inventory screen as a custom packet payload. The
     * packet type is parsed from the ready message's channel, and the message's TYPE reads and
     * writes the bytes.
     */
    public static final Type<PlayerInventoryScreenReadyPayload> TYPE = new Type<>(Identifier.parse(PlayerInventoryScreenReady.CHANNEL));
    /**
     * Both directions go through PlayerInventoryScreenReady.TYPE, so this record adds no format of
     * its own.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerInventoryScreenReadyPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> PlayerInventoryScreenReady.TYPE.write(buffer, payload.ready),
        buffer -> new PlayerInventoryScreenReadyPayload(PlayerInventoryScreenReady.TYPE.read(buffer))
    );

    @Override
    public Type<PlayerInventoryScreenReadyPayload> type() {
        // Every instance reports the same static TYPE.
        return TYPE;
    }
}
