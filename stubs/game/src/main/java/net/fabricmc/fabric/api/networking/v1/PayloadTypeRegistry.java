// Stand-in for the loader API's payload type registry, one per phase and direction.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.impl.networking.PayloadTypeRegistryImpl;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The register method returns nothing in this stub, unlike Fabric API, which returns the
 * registered type and codec pair.
 */
public interface PayloadTypeRegistry<B extends FriendlyByteBuf> {

    <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec);

    static PayloadTypeRegistry<FriendlyByteBuf> clientboundConfiguration() {
        return PayloadTypeRegistryImpl.CLIENTBOUND_CONFIGURATION;
    }

    static PayloadTypeRegistry<FriendlyByteBuf> serverboundConfiguration() {
        return PayloadTypeRegistryImpl.SERVERBOUND_CONFIGURATION;
    }

    static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() {
        return PayloadTypeRegistryImpl.CLIENTBOUND_PLAY;
    }

    static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() {
        return PayloadTypeRegistryImpl.SERVERBOUND_PLAY;
    }
}
