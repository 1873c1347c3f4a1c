/*
 * Carries StructureBlockSettings as a custom packet payload on the
 * viabedrock:structure_block_settings_v2 channel. TYPE names the channel and CODEC bridges to the
 * settings model's own serializer.
 */
package com.viaversion.viafabricplus.bedrock.screen;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.StructureBlockSettings;

public record StructureBlockSettingsPayload(StructureBlockSettings settings) implements CustomPacketPayload {
    public static final Type<StructureBlockSettingsPayload> TYPE =
            new Type<>(Identifier.parse("viabedrock:structure_block_settings_v2"));
    /**
     * Both directions delegate to StructureBlockSettings.TYPE, so the payload adds no framing of
     * its own. The receiver must match the exact identifier, including its v2 suffix.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StructureBlockSettingsPayload> CODEC =
            CustomPacketPayload.codec(
                    (payload, buf) -> StructureBlockSettings.TYPE.write(buf, payload.settings),
                    buf -> new StructureBlockSettingsPayload(StructureBlockSettings.TYPE.read(buf))
            );

    @Override
    public Type<StructureBlockSettingsPayload> type() {
        return TYPE;
    }
}
