package com.viaversion.viafabricplus.bedrock.appearance;

import java.io.IOException;
import java.util.concurrent.ThreadLocalRandom;

import net.draberia.viabedrock.api.model.SoundPlaybackMessage;

/**
 * Resolves a server's play-sound message to a decoded sample of the server's library. The
 * message's volume is applied by the playback itself; its pitch goes into the selection, whose
 * pitch the playback applies once.
 */
final class BedrockServerSounds {
    private BedrockServerSounds() {
    }

    static BedrockBuiltinAssets.Contents.ResolvedSound resolve(final SoundPlaybackMessage.Play play) throws IOException {
        // Global sounds play at the listener, so they are never positional.
        return BedrockServerResources.library().soundEvent(
            play.sound().name(),
            bound -> ThreadLocalRandom.current().nextInt(bound),
            1F,
            play.sound().pitch(),
            play.sound().global()
        );
    }
}
