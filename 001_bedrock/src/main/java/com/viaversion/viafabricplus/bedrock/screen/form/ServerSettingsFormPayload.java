/*
 * Wraps a ServerSettingsFormMessage as a custom play payload on the viabedrock:server_settings_v1
 * channel. Its codec hands both directions to the message's own TYPE serializer.
 */
package com.viaversion.viafabricplus.bedrock.screen.form;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.ServerSettingsFormMessage;

public record ServerSettingsFormPayload(ServerSettingsFormMessage message) implements CustomPacketPayload {
    public static final Type<ServerSettingsFormPayload> TYPE = new Type<>(Identifier.parse("viabedrock:server_settings_v1"));
    /**
     * The message is the payload's only content, so the bytes on the wire are exactly what
     * ServerSettingsFormMessage.TYPE writes and reads.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerSettingsFormPayload> CODEC = CustomPacketPayload.codec(
            (payload, buf) -> ServerSettingsFormMessage.TYPE.write(buf, payload.message),
            buf -> new ServerSettingsFormPayload(ServerSettingsFormMessage.TYPE.read(buf))
    );

    @Override
    public Type<ServerSettingsFormPayload> type() {
        return TYPE;
    }
}
