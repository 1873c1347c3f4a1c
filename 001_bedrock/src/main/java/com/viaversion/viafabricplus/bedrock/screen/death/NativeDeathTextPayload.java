/*
 * Carries a NativeDeathText as a custom payload under the id viabedrock:native_death_text_v1, so
 * it can be sent and received like any other custom packet.
 */
package com.viaversion.viafabricplus.bedrock.screen.death;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeDeathText;

/** Fabric application-payload container for ViaBedrock's death-reason contract. */
public record NativeDeathTextPayload(NativeDeathText text) implements CustomPacketPayload {

    public static final Type<NativeDeathTextPayload> TYPE = new Type<>(
        Identifier.parse("viabedrock:native_death_text_v1"));

    /**
     * Both directions go through NativeDeathText.TYPE, so the wire format is defined entirely by
     * that type.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeDeathTextPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeDeathText.TYPE.write(buffer, payload.text),
        buffer -> new NativeDeathTextPayload(NativeDeathText.TYPE.read(buffer))
    );

    @Override
    public Type<NativeDeathTextPayload> type() {
        return TYPE;
    }
}
