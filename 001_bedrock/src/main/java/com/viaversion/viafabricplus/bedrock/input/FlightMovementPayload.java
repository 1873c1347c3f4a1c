/*
 * Carries a FlightMovementContext as a custom payload. Encoding and decoding are left wholly to
 * FlightMovementContext.TYPE, and TYPE names the channel.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.FlightMovementContext;

/**
 * The id is FlightMovementContext.CHANNEL; the codec delegates to FlightMovementContext.TYPE.
 */
public record FlightMovementPayload(FlightMovementContext context) implements CustomPacketPayload {
    /**
     * Parsed once when the class initialises, and an invalid channel string makes that
     * initialisation fail.
     */
    public static final Type<FlightMovementPayload> TYPE = new Type<>(Identifier.parse(FlightMovementContext.CHANNEL));
    public static final StreamCodec<RegistryFriendlyByteBuf, FlightMovementPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> FlightMovementContext.TYPE.write(buffer, payload.context()),
        buffer -> new FlightMovementPayload(FlightMovementContext.TYPE.read(buffer))
    );

    @Override
    public Type<FlightMovementPayload> type() {
        // Every instance reports this one type, so the packet layer looks up CODEC for it.
        return TYPE;
    }
}
