/*
 * Wraps a DataDrivenScreenMessage as a Fabric custom payload on the viabedrock:data_driven_ui_v1
 * channel, leaving all byte encoding to the message's own type.
 */
package com.viaversion.viafabricplus.bedrock.screen.form;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.DataDrivenScreenMessage;

public record DataDrivenScreenPayload(DataDrivenScreenMessage message) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<DataDrivenScreenPayload> TYPE =
			new CustomPacketPayload.Type<>(Identifier.parse("viabedrock:data_driven_ui_v1"));
	/**
	 * The codec reads and writes only the message, since the record has no other fields.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, DataDrivenScreenPayload> CODEC = CustomPacketPayload.codec(
			(payload, buffer) -> DataDrivenScreenMessage.TYPE.write(buffer, payload.message),
			buffer -> new DataDrivenScreenPayload(DataDrivenScreenMessage.TYPE.read(buffer))
	);

	@Override
	public CustomPacketPayload.Type<DataDrivenScreenPayload> type() {
		// Returns the shared TYPE so the payload is matched to receivers registered for that id.
		return TYPE;
	}
}
