/*
 * Plays custom music sent through the translator's sound playback channel into an open example
 * session, checks that it marks custom music active, and checks that closing the session clears it
 * again. TranslatorJoins.start runs once before the test, so the session it opens already has the
 * registrations it needs.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viafabricplus.bedrock.TranslatorJoins;
import net.draberia.viabedrock.api.model.CustomMusic;
import net.draberia.viabedrock.api.model.SoundPlaybackMessage;
import net.fabricmc.loader.impl.launch.ExampleClient;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BedrockCustomMusicJoinTest {

    @BeforeAll
    static void start() throws Exception {
        TranslatorJoins.start();
    }

    /**
     * Custom music the server plays, through the sound receiver the entry class registers, takes
     * over from the Java music until the disconnect stops it.
     */
    @Test
    void serverMusicTakesOverFromJavaMusic() {
        final ExampleClient.Session session = ExampleClient.Session.open();
        try {
            // Wraps a PLAY command for one track in a Music message and sends it, with its type,
            // on the sound playback channel, as a server would.
            TranslatorJoins.receive(session, SoundPlaybackMessage.CHANNEL, SoundPlaybackMessage.TYPE, new SoundPlaybackMessage.Music(
                    new CustomMusic.Command(CustomMusic.Action.PLAY, new CustomMusic.Track("record.cat", 1F, 0F, true), 0F, 1F), ""));
            assertTrue(BedrockCustomMusic.active());
        } finally {
            session.close();
        }
        // Placed after the finally block so it sees the state left by session.close rather than by
        // the play.
        assertFalse(BedrockCustomMusic.active());
    }
}
