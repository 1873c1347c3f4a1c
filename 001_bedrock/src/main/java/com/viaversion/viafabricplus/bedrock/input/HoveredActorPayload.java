/*
 * Custom payload carrying a HoveredActor on its own channel. Its codec delegates all serialisation
 * to the model's TYPE.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.HoveredActor;

public record HoveredActorPayload(HoveredActor actor) implements CustomPacketPayload {
    public static final Type<HoveredActorPayload> TYPE = new Type<>(Identifier.parse("viabedrock:hovered_actor"));
    /**
     * Write and read must mirror each other, which holds here because both use HoveredActor.TYPE.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HoveredActorPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> HoveredActor.TYPE.write(buffer, payload.actor()),
        buffer -> new HoveredActorPayload(HoveredActor.TYPE.read(buffer))
    );

    @Override
    public Type<HoveredActorPayload> type() {
        return TYPE;
    }
}
