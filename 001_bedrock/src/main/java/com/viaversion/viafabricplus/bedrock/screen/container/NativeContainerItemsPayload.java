/*
 * Carries the item stacks of a container over a custom payload channel, tagged with the menu id
 * and sequence of the message they belong to. The codec writes the menu id as a VarInt, then the
 * sequence as a VarLong, then the stacks with the optional-stack list codec. The decoder reads
 * them back in that same order. The compact constructor copies the list, so the record always
 * holds an unmodifiable list.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viaversion.api.type.Types;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * The stacks of a logical chest, in logical slot order, for the menu and sequence of the message
 * that opened it.
 */
public record NativeContainerItemsPayload(Contents message, List<ItemStack> stacks) implements CustomPacketPayload {
    public static final Type<NativeContainerItemsPayload> TYPE = new Type<>(Identifier.parse("viabedrock:native_container_items_v1"));
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeContainerItemsPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> {
            // The decoder reads the VarInt before the VarLong when it builds Contents, so these
            // two writes must stay in this order.
            Types.VAR_INT.writePrimitive(buffer, payload.message.menuId());
            Types.VAR_LONG.writePrimitive(buffer, payload.message.sequence());
            ItemStack.OPTIONAL_LIST_STREAM_CODEC.encode(buffer, payload.stacks);
        },
        buffer -> new NativeContainerItemsPayload(
            new Contents(Types.VAR_INT.readPrimitive(buffer), Types.VAR_LONG.readPrimitive(buffer)),
            ItemStack.OPTIONAL_LIST_STREAM_CODEC.decode(buffer)
        )
    );

    public NativeContainerItemsPayload {
        // List.copyOf throws on a null list or a null element. Empty slots come from the optional
        // list codec as empty stacks, not nulls, so decoded payloads pass.
        stacks = List.copyOf(stacks);
    }

    @Override
    public Type<NativeContainerItemsPayload> type() {
        return TYPE;
    }

    /** Which presentation the stacks belong to. */
    public record Contents(int menuId, long sequence) {
    }
}
