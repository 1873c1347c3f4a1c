/*
 * Custom payload that wraps a PlayerUpdateTiming, written and read by that model's own TYPE codec.
 * The channel identifier must match on both sides.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.PlayerUpdateTiming;

public record PlayerUpdateTimingPayload(PlayerUpdateTiming timing) implements CustomPacketPayload {
    public static final Type<PlayerUpdateTimingPayload> TYPE =
        new Type<>(Identifier.parse("viabedrock:player_update_timing_v1"));
    /**
     * The codec only delegates, so the wire format is defined entirely by PlayerUpdateTiming.TYPE.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerUpdateTimingPayload> CODEC =
        CustomPacketPayload.codec(
            (payload, buffer) -> PlayerUpdateTiming.TYPE.write(buffer, payload.timing()),
            buffer -> new PlayerUpdateTimingPayload(PlayerUpdateTiming.TYPE.read(buffer))
        );

    @Override
    public Type<PlayerUpdateTimingPayload> type() {
        return TYPE;
    }
}
