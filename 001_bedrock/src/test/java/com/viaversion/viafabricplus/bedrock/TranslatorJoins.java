package com.viaversion.viafabricplus.bedrock;

import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import io.netty.channel.embedded.EmbeddedChannel;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.fabricmc.loader.impl.launch.ExampleClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.layers.EquipmentLayerRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.IoSupplier;

/**
 * For the tests that go through the program's joins: the mod and the translator started as the
 * host starts them, and a translator payload handed to the client as the translator sends it.
 */
public final class TranslatorJoins {
    private TranslatorJoins() {
    }

    /**
     * The loader starts once per run; another test class may have started it already.
     */
    public static void start() throws Exception {
        if (FabricLoaderImpl.INSTANCE.mods().isEmpty()) {
            FabricLoaderImpl.INSTANCE.load(TranslatorJoins.class.getClassLoader());
            FabricLoaderImpl.INSTANCE.start();
            ExampleClient.loadTranslation(FabricLoaderImpl.INSTANCE, TranslatorJoins.class.getClassLoader());
        }
    }

    public static <T> void receive(final ExampleClient.Session session, final String channel, final Type<T> type, final T message) {
        final PacketWrapper payload = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, session.user());
        payload.write(Types.STRING, channel);
        payload.write(type, message);
        payload.send(BedrockProtocol.class);
    }

    /**
     * A server pack whose files, the root ones and "assets/<namespace>/<path>", come from this
     * lookup, which answers null for a file the pack lacks.
     */
    public static PackResources pack(final Function<String, byte[]> files) {
        return new PackResources() {
            @Override
            public IoSupplier<InputStream> getRootResource(final String... path) {
                return this.resource(String.join("/", path));
            }

            @Override
            public IoSupplier<InputStream> getResource(final PackType type, final Identifier location) {
                return this.resource("assets/" + location.getNamespace() + "/" + location.getPath());
            }

            private IoSupplier<InputStream> resource(final String path) {
                final byte[] bytes = files.apply(path);
                return bytes == null ? null : () -> new ByteArrayInputStream(bytes);
            }

            @Override
            public PackLocationInfo location() {
                return new PackLocationInfo("server", Component.literal("server"), PackSource.SERVER);
            }
        };
    }

    /** The game's packets of this kind that the client sent on its connection since the last look. */
    public static <T> List<T> sent(final Class<T> kind) {
        final EmbeddedChannel channel = (EmbeddedChannel) Minecraft.getInstance().getConnection().getConnection().channel();
        final List<T> sent = new ArrayList<>();
        for (Object packet; (packet = channel.readOutbound()) != null; ) {
            if (kind.isInstance(packet)) sent.add(kind.cast(packet));
        }
        return sent;
    }

    /** The context the game builds its entity renderers with, and the mod's renderers with them. */
    public static EntityRendererProvider.Context rendererContext() {
        final Minecraft minecraft = Minecraft.getInstance();
        return new EntityRendererProvider.Context(new EntityRenderDispatcher(), minecraft.getItemModelResolver(), minecraft.getEntityModels(),
            new EquipmentLayerRenderer(), new Font());
    }

    /** The translator's snapshot of an actor, its unique id the same as its runtime id, with no data set. */
    public static void actor(final ExampleClient.Session session, final UUID uuid, final UUID lifetime, final boolean localPlayer,
                             final long runtimeId, final String identifier) {
        receive(session, NativeActorMessage.DATA_CHANNEL, NativeActorMessage.DATA_TYPE, new NativeActorMessage.Snapshot(uuid, lifetime, localPlayer,
            runtimeId, identifier, "", 1.0F, Set.of(), 0, 0, null, Map.of(), runtimeId, 0L, Map.of(), new NativeActorMessage.Colors(0, 0), Map.of()));
    }
}
