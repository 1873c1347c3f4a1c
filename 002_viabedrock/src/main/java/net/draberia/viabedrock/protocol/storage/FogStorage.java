/*
 * Keeps per-connection fog state and sends it to the client as a custom payload on the fog
 * channel. update records the active native fog layer identifiers. snapshot combines them with the
 * resource pack's fog definitions and biome bindings into a FogState, and it rebuilds that state
 * on every call. sendSnapshot sends only after markJoined, while the server side is in PLAY and
 * the client has registered the channel.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.model.FogState;
import net.draberia.viabedrock.api.resourcepack.definition.BiomeDefinitions;
import net.draberia.viabedrock.api.resourcepack.definition.FogDefinitions;
import net.draberia.viabedrock.protocol.BedrockProtocol;

import org.jetbrains.annotations.Nullable;

public final class FogStorage extends StoredObject {
    /**
     * Base distances per fog setting, which the resource pack default fog or the biome defaults
     * override.
     */
    private static final Map<String, FogState.Distance> NATIVE_DEFAULT_DISTANCES = Map.of(
        "air", new FogState.Distance(0.92F, 1.0F, 0xABD2FF, true),
        "weather", new FogState.Distance(0.23F, 0.7F, 0x666666, true),
        "water", new FogState.Distance(0.0F, 15.0F, 0x44AFF5, false),
        "lava", new FogState.Distance(0.0F, 0.64F, 0x991A00, false),
        "lava_resistance", new FogState.Distance(2.0F, 4.0F, 0x991A00, false)
    );

    /**
     * Starts empty, so a snapshot taken before any update has no active layers.
     */
    private List<String> identifiers = List.of();
    private boolean joined;

    public FogStorage(final UserConnection user) {
        super(user);
    }

    public void update(final String[] identifiers) {
        // At most 16 layers are accepted. List.copyOf takes an unmodifiable copy, so later changes
        // to the array do not reach stored state, and it rejects null entries.
        if (identifiers.length > 16) throw new IllegalArgumentException("Too many native fog layers");
        this.identifiers = List.copyOf(Arrays.asList(identifiers));
    }

    public FogState snapshot(final ResourcePackStorage resources) {
        final var definitions = resources.getFogs();
        final var biomes = new LinkedHashMap<String, FogState.Layer>();
        for (final var binding : resources.getBiomes().fogBindings().entrySet()) {
            final var definition = definitions.resolve(binding.getValue());
            // Biome bindings whose fog cannot be resolved are left out of the snapshot.
            if (definition != null) {
                biomes.put(binding.getKey(), new FogState.Layer(definition.identifier(), definition.distances()));
            }
        }
        final var defaults = definitions.resolve(resources.getBiomes().defaultFog());
        return new FogState(this.identifiers.stream().map(identifier -> {
            final var definition = definitions.get(identifier);
            // Unknown active identifiers still appear as a layer, with no distances.
            return new FogState.Layer(identifier, definition == null ? Map.of() : definition.distances());
        }).toList(), biomes, defaults(resources.getBiomes(), defaults));
    }

    /**
     * When the default fog resolves, its distances override the base ones key by key and the biome
     * default colours are ignored. Otherwise only the air colour, water colour and water end
     * distance come from the biome defaults. For example, a default water distance of 60 with no
     * water colour gives water start 0, end 60 and the base water colour.
     */
    private static Map<String, FogState.Distance> defaults(
        final BiomeDefinitions biomes,
        final FogDefinitions.@Nullable FogDefinition resolved
    ) {
        final var distances = new LinkedHashMap<>(NATIVE_DEFAULT_DISTANCES);
        if (resolved != null) {
            distances.putAll(resolved.distances());
            return Map.copyOf(distances);
        }

        if (biomes.defaultAirColor() != null) {
            final var air = distances.get("air");
            distances.put("air", new FogState.Distance(air.start(), air.end(), biomes.defaultAirColor(), true));
        }
        if (biomes.defaultWaterColor() != null || biomes.defaultWaterDistance() != null) {
            final var water = distances.get("water");
            distances.put("water", new FogState.Distance(
                water.start(),
                biomes.defaultWaterDistance() != null ? biomes.defaultWaterDistance() : water.end(),
                biomes.defaultWaterColor() != null ? biomes.defaultWaterColor() : water.color(),
                false
            ));
        }
        return Map.copyOf(distances);
    }

    public void markJoined() {
        this.joined = true;
    }

    /**
     * Reads the resource pack storage at send time, so the snapshot reflects the current packs and
     * layers.
     */
    public void sendSnapshot() {
        if (!this.joined
            || this.user().getProtocolInfo().getServerState() != State.PLAY
            || !this.user().get(ChannelStorage.class).hasChannel("viabedrock:fog")) return;
        final var packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user());
        packet.write(Types.STRING, "viabedrock:fog");
        packet.write(FogState.TYPE, this.snapshot(this.user().get(ResourcePackStorage.class)));
        packet.send(BedrockProtocol.class);
    }
}
