package com.viaversion.viafabricplus.bedrock;

import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.fabricmc.loader.impl.launch.ExampleClient;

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
}
