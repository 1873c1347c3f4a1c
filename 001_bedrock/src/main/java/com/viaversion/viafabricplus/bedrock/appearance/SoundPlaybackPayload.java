/*
 * Wraps ViaBedrock's SoundPlaybackMessage as a custom packet payload on the message's own channel.
 * The private buffer constructor reads the message and the private write method writes it, both
 * through SoundPlaybackMessage.TYPE, so the payload adds no bytes of its own.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.SoundPlaybackMessage;

/** Custom payload carrying ViaBedrock's sound playback message: server sounds, their updates and custom music. */
public record SoundPlaybackPayload(SoundPlaybackMessage message) implements CustomPacketPayload {
    public static final Type<SoundPlaybackPayload> TYPE = new Type<>(Identifier.parse(SoundPlaybackMessage.CHANNEL));
    /**
     * CustomPacketPayload.codec pairs the write method as encoder with the buffer constructor as
     * decoder.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SoundPlaybackPayload> CODEC = CustomPacketPayload.codec(SoundPlaybackPayload::write, SoundPlaybackPayload::new);

    private SoundPlaybackPayload(final RegistryFriendlyByteBuf input) {
        this(SoundPlaybackMessage.TYPE.read(input));
    }

    private void write(final RegistryFriendlyByteBuf output) {
        SoundPlaybackMessage.TYPE.write(output, this.message);
    }

    @Override
    public Type<SoundPlaybackPayload> type() {
        return TYPE;
    }
}
