package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.PlayerInventoryScreenRequest;

/** Asks for the native player inventory screen of an opening, or gives it up; the screen waits for the ready answer. */
public record PlayerInventoryScreenRequestPayload(PlayerInventoryScreenRequest request) implements CustomPacketPayload {
    /**
     * Wraps a request for a native player inventory screen as a custom packet payload. The type is
     * parsed from DEFERRED_CHANNEL rather than a plain CHANNEL constant, and the codec leaves all
     * encoding to the request's TYPE.
     */
    public static final Type<PlayerInventoryScreenRequestPayload> TYPE = new Type<>(Identifier.parse(PlayerInventoryScreenRequest.DEFERRED_CHANNEL));
    /**
     * Reading and writing both go through PlayerInventoryScreenRequest.TYPE; the record only holds
     * the decoded request.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerInventoryScreenRequestPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> PlayerInventoryScreenRequest.TYPE.write(buffer, payload.request),
        buffer -> new PlayerInventoryScreenRequestPayload(PlayerInventoryScreenRequest.TYPE.read(buffer))
    );

    @Override
    public Type<PlayerInventoryScreenRequestPayload> type() {
        // Returns the single static TYPE for all instances.
        return TYPE;
    }
}
