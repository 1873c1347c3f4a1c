/*
 * Wraps a CommandMinecartEdit as a custom packet payload on the
 * viabedrock:command_minecart_edit_v1 channel. The byte encoding is delegated entirely to the
 * model's own serializer.
 */
package com.viaversion.viafabricplus.bedrock.screen;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.CommandMinecartEdit;

public record CommandMinecartEditPayload(CommandMinecartEdit edit) implements CustomPacketPayload {
    public static final Type<CommandMinecartEditPayload> TYPE =
            new Type<>(Identifier.parse("viabedrock:command_minecart_edit_v1"));
    /**
     * Writing and reading both go through CommandMinecartEdit.TYPE. Any change to that serializer
     * therefore changes this payload's wire format with it.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CommandMinecartEditPayload> CODEC =
            CustomPacketPayload.codec(
                    (payload, buf) -> CommandMinecartEdit.TYPE.write(buf, payload.edit),
                    buf -> new CommandMinecartEditPayload(CommandMinecartEdit.TYPE.read(buf))
            );

    @Override
    public Type<CommandMinecartEditPayload> type() {
        return TYPE;
    }
}
