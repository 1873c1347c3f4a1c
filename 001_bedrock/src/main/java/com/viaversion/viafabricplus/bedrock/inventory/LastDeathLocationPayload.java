/*
 * Carries the last death location as a custom payload and converts it to a Java global position.
 * CODEC hands both directions to LastDeathLocation.TYPE, and type() always reports the single TYPE
 * constant.
 */
package com.viaversion.viafabricplus.bedrock.inventory;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.draberia.viabedrock.api.model.LastDeathLocation;

public record LastDeathLocationPayload(
    LastDeathLocation location
) implements CustomPacketPayload {
    public static final Type<LastDeathLocationPayload> TYPE = new Type<>(
        Identifier.parse("viabedrock:last_death_location_v1")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, LastDeathLocationPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> LastDeathLocation.TYPE.write(buffer, payload.location),
        buffer -> new LastDeathLocationPayload(LastDeathLocation.TYPE.read(buffer))
    );

    /**
     * Empty when the location has no position; otherwise the dimension string is parsed as an
     * identifier into a dimension key and the three coordinates become the block position.
     */
    public Optional<GlobalPos> javaLocation() {
        final var position = location.position();
        if (position == null) return Optional.empty();
        return Optional.of(GlobalPos.of(
            ResourceKey.create(Registries.DIMENSION, Identifier.parse(position.dimension())),
            new BlockPos(position.x(), position.y(), position.z())
        ));
    }

    @Override
    public Type<LastDeathLocationPayload> type() {
        return TYPE;
    }
}
