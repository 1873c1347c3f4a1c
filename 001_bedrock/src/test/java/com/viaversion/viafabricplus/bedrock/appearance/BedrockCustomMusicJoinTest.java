package com.viaversion.viafabricplus.bedrock.appearance;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import net.draberia.viabedrock.api.model.CustomMusic;
import net.draberia.viabedrock.api.model.SoundPlaybackMessage;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.fabricmc.loader.impl.launch.ExampleClient;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BedrockCustomMusicJoinTest {

    @BeforeAll
    static void start() throws Exception {
        // The loader starts once per run; StartTest may have started it already.
        if (FabricLoaderImpl.INSTANCE.mods().isEmpty()) {
            FabricLoaderImpl.INSTANCE.load(BedrockCustomMusicJoinTest.class.getClassLoader());
            FabricLoaderImpl.INSTANCE.start();
            ExampleClient.loadTranslation(FabricLoaderImpl.INSTANCE, BedrockCustomMusicJoinTest.class.getClassLoader());
        }
    }

    /**
     * Custom music the server plays, through the sound receiver the entry class registers, takes
     * over from the Java music until the disconnect stops it.
     */
    @Test
    void serverMusicTakesOverFromJavaMusic() {
        final ExampleClient.Session session = ExampleClient.Session.open();
        try {
            final PacketWrapper payload = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, session.user());
            payload.write(Types.STRING, SoundPlaybackMessage.CHANNEL);
            payload.write(SoundPlaybackMessage.TYPE, new SoundPlaybackMessage.Music(new CustomMusic.Command(CustomMusic.Action.PLAY,
                    new CustomMusic.Track("record.cat", 1F, 0F, true), 0F, 1F), ""));
            payload.send(BedrockProtocol.class);
            assertTrue(BedrockCustomMusic.active());
        } finally {
            session.close();
        }
        assertFalse(BedrockCustomMusic.active());
    }
}
