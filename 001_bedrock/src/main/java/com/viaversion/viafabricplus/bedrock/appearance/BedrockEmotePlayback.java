package com.viaversion.viafabricplus.bedrock.appearance;

import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.world.phys.Vec3;

/**
 * Emotes played by players on this client. Nothing starts an emote yet (no emote message reaches
 * the client), so no player is emoting and an emote has no pose.
 */
public final class BedrockEmotePlayback {
    private BedrockEmotePlayback() {
    }

    public static boolean playing(final UUID actor) {
        return false;
    }

    /**
     * The emote's pose of the actor's bones; empty while the actor is not emoting.
     */
    public static Map<String, BedrockBoneAnimation.Transform> sample(
            final UUID actor,
            final Vec3 position,
            final Map<String, ?> queries,
            final boolean events,
            final Consumer<BedrockAnimationSound> sounds,
            final Consumer<BedrockAnimationParticle.Cue> particles
    ) {
        return Map.of();
    }
}
