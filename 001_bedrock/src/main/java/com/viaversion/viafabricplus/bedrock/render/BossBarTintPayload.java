/*
 * Carries a NativeBossBarTints value as a custom packet payload. TYPE supplies the channel
 * identifier, and CODEC delegates encoding and decoding to NativeBossBarTints.TYPE.
 */
package com.viaversion.viafabricplus.bedrock.render;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeBossBarTints;

public record BossBarTintPayload(NativeBossBarTints tints) implements CustomPacketPayload {
    public static final Type<BossBarTintPayload> TYPE = new Type<>(Identifier.parse("viabedrock:boss_bar_tints_v1"));
    /**
     * The writer and reader must stay symmetric; both go through the same TYPE serializer.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BossBarTintPayload> CODEC = CustomPacketPayload.codec(
            (value, output) -> NativeBossBarTints.TYPE.write(output, value.tints),
            input -> new BossBarTintPayload(NativeBossBarTints.TYPE.read(input))
    );

    @Override
    public Type<BossBarTintPayload> type() {
        return TYPE;
    }
}
