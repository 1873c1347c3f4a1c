// Stand-in for the loader API's payload type registries: the codec of each registered payload id, used to encode and decode.
package net.fabricmc.fabric.impl.networking;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistryImpl<B extends FriendlyByteBuf> implements PayloadTypeRegistry<B> {
    public static final PayloadTypeRegistryImpl<FriendlyByteBuf> CLIENTBOUND_CONFIGURATION = new PayloadTypeRegistryImpl<>("clientbound configuration");
    public static final PayloadTypeRegistryImpl<FriendlyByteBuf> SERVERBOUND_CONFIGURATION = new PayloadTypeRegistryImpl<>("serverbound configuration");
    public static final PayloadTypeRegistryImpl<RegistryFriendlyByteBuf> CLIENTBOUND_PLAY = new PayloadTypeRegistryImpl<>("clientbound play");
    public static final PayloadTypeRegistryImpl<RegistryFriendlyByteBuf> SERVERBOUND_PLAY = new PayloadTypeRegistryImpl<>("serverbound play");

    private final String name;
    private final Map<Identifier, StreamCodec<? super B, ? extends CustomPacketPayload>> codecs = Collections.synchronizedMap(new LinkedHashMap<>());

    private PayloadTypeRegistryImpl(final String name) {
        this.name = name;
    }

    /**
     * Returns nothing in this stub, unlike Fabric, whose register hands back the payload type
     * paired with its codec.
     */
    @Override
    public <T extends CustomPacketPayload> void register(final CustomPacketPayload.Type<T> type, final StreamCodec<? super B, T> codec) {
        if (this.codecs.putIfAbsent(type.id(), codec) != null) {
            throw new IllegalArgumentException("Payload type " + type.id() + " is already registered as " + this.name);
        }
    }

    public boolean contains(final Identifier id) {
        return this.codecs.containsKey(id);
    }

    public Set<Identifier> ids() {
        synchronized (this.codecs) {
            return Set.copyOf(this.codecs.keySet());
        }
    }

    @SuppressWarnings("unchecked")
    public void encode(final B buffer, final CustomPacketPayload payload) {
        final Identifier id = payload.type().id();
        final StreamCodec<? super B, CustomPacketPayload> codec = (StreamCodec<? super B, CustomPacketPayload>) this.codecs.get(id);
        if (codec == null) {
            throw new IllegalArgumentException("Payload type " + id + " is not registered as " + this.name);
        }
        codec.encode(buffer, payload);
    }

    /**
     * Returns null for an id that has no codec here.
     */
    public CustomPacketPayload decode(final Identifier id, final B buffer) {
        final StreamCodec<? super B, ? extends CustomPacketPayload> codec = this.codecs.get(id);
        return codec == null ? null : codec.decode(buffer);
    }

    public String name() {
        return this.name;
    }
}
