/*
 * Sends the cooking recipe book options the player chose as a custom payload with its own
 * hand-written layout of three VarInts and one boolean.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viaversion.api.type.Types;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.protocol.model.FurnaceOptions;

/** The cooking recipe book preferences the player chose: furnace type, tab, filtering and layout. */
public record NativeFurnacePreferencesPayload(FurnaceOptions options) implements CustomPacketPayload {
    /**
     * The channel id is a literal string here instead of a model constant, so any receiver must
     * register exactly this id.
     */
    public static final Type<NativeFurnacePreferencesPayload> TYPE = new Type<>(Identifier.parse("viabedrock:native_furnace_preferences_v1"));
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeFurnacePreferencesPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> {
            // Fields go out in the order furnace type, left tab, filtering, layout; the reader
            // below depends on that order.
            Types.VAR_INT.writePrimitive(buffer, payload.options.furnaceType());
            Types.VAR_INT.writePrimitive(buffer, payload.options.leftTab());
            // Netty writes a boolean as a single byte, placed between the VarInts.
            buffer.writeBoolean(payload.options.filtering());
            // The decoder relies on Java evaluating constructor arguments left to right, so its
            // three VarInt reads and one boolean read happen in the same order as these writes.
            Types.VAR_INT.writePrimitive(buffer, payload.options.layout());
        },
        buffer -> new NativeFurnacePreferencesPayload(new FurnaceOptions(Types.VAR_INT.readPrimitive(buffer),
            Types.VAR_INT.readPrimitive(buffer), buffer.readBoolean(), Types.VAR_INT.readPrimitive(buffer)))
    );

    @Override
    public Type<NativeFurnacePreferencesPayload> type() {
        return TYPE;
    }
}
