package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.PlayerInventoryScreenClose;

/** The translator closed the native player inventory screen of an opening. */
public record PlayerInventoryScreenClosePayload(PlayerInventoryScreenClose close) implements CustomPacketPayload {
    /**
     * Wraps the translator's close notice for a native player inventory screen as a custom packet
     * payload. The type is parsed from the close message's channel, and its TYPE does all
     * encoding.
     */
    public static final Type<PlayerInventoryScreenClosePayload> TYPE = new Type<>(Identifier.parse(PlayerInventoryScreenClose.CHANNEL));
    /**
     * The payload's bytes are exactly those of PlayerInventoryScreenClose.TYPE; the record only
     * wraps the decoded value.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerInventoryScreenClosePayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> PlayerInventoryScreenClose.TYPE.write(buffer, payload.close),
        buffer -> new PlayerInventoryScreenClosePayload(PlayerInventoryScreenClose.TYPE.read(buffer))
    );

    @Override
    public Type<PlayerInventoryScreenClosePayload> type() {
        // Returns the shared TYPE for every instance.
        return TYPE;
    }
}
