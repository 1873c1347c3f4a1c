package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.minecraft.world.phys.Vec3;

/**
 * Starts a particle effect fired by an animation: the effect's definition is looked up in the
 * library and its pre-effect script runs in the cue's own Molang state. The game has no renderer
 * for Bedrock emitters, so nothing is drawn yet.
 */
final class BedrockParticlePlayback {
    private static final Logger LOGGER = Logger.getLogger(BedrockParticlePlayback.class.getName());

    private BedrockParticlePlayback() {
    }

    static void play(
            final BedrockResourceLibrary resources,
            final String event,
            final BedrockMolang environment,
            final BedrockMolang.Program initialization,
            final Vec3 position,
            final Supplier<BedrockParticleAttachment> attachment
    ) {
        try {
            final JsonObject definition = resources.particle(event);
            if (definition == null) return;
            environment.evaluate(initialization, 0F);
        } catch (final IOException | RuntimeException invalid) {
            LOGGER.log(Level.FINE, "Skipping Bedrock particle effect " + event, invalid);
        }
    }
}
