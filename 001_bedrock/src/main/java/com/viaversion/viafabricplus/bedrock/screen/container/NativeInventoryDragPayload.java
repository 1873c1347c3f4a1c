package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Carries nothing. Registering it tells the translator that the client sends whole native drags as
 * quick-craft clicks; whether it can be sent tells the screen that the translator takes them.
 */
public record NativeInventoryDragPayload() implements CustomPacketPayload {
    public static final Type<NativeInventoryDragPayload> TYPE = new Type<>(Identifier.parse("viabedrock:native_inventory_drag_v1"));
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeInventoryDragPayload> CODEC = StreamCodec.unit(new NativeInventoryDragPayload());

    @Override
    public Type<NativeInventoryDragPayload> type() {
        return TYPE;
    }
}
