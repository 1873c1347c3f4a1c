/*
 * Builds the Bedrock JSON UI program from the accepted resource pack during each resource reload.
 * The program is published under a fresh generation number, together with a token derived from the
 * pack sources. prepare runs in the reload's preparation stage, and apply then swaps the published
 * state and reports the generation and token, or a withdrawal, to the server; the same report also
 * goes out on join. HUD payloads name a generation, and program(int) hands out the program only
 * while that generation is still the one published.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.viaversion.viafabricplus.bedrock.render.BedrockAcceptedResources;

import java.util.concurrent.atomic.AtomicReference;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.draberia.viabedrock.api.resourcepack.BedrockResourcePackPayloads;
import net.draberia.viabedrock.api.resourcepack.NativeActorLibrary;
import net.draberia.viabedrock.api.resourcepack.ui.JsonUiProgram;
import net.draberia.viabedrock.api.resourcepack.ui.NativeUiContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class BedrockUiContext extends SimplePreparableReloadListener<BedrockUiContext.Prepared> {

    /**
     * Published as one object, so readers never see a generation paired with another reload's
     * program or token.
     */
    private record State(int generation, String token, JsonUiProgram program) {
    }

    private static final Logger LOGGER = LogManager.getLogger("Bedrock UI context");
    private static final AtomicReference<State> STATE = new AtomicReference<>();
    /**
     * Guarded by the class lock in publish, so each call gets a distinct, increasing generation.
     */
    private static int generations;

    private static volatile int reloads;

    record Prepared(String token, JsonUiProgram program) {
    }

    /**
     * Last completed preparation, shared between reloads under the class lock.
     */
    private static Prepared retained;

    public static void register() {
        PayloadTypeRegistry.serverboundPlay().register(NativeUiContextPayload.TYPE, NativeUiContextPayload.CODEC);
        ClientPlayConnectionEvents.JOIN.register((listener, sender, client) -> confirm());
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> clear());
    }

    public static JsonUiProgram program(final int generation) {
        final State state = STATE.get();
        // A generation from before the latest publish or clear yields null, and so does an empty
        // state.
        return state != null && state.generation == generation ? state.program : null;
    }

    /**
     * @return how many resource reloads have been applied
     */
    public static int reloads() {
        return reloads;
    }

    public static JsonUiProgram currentProgram() {
        final State state = STATE.get();
        return state == null ? null : state.program;
    }

    public static void clear() {
        STATE.set(null);
    }

    @Override
    protected Prepared prepare(final ResourceManager resourceManager, final ProfilerFiller profiler) {
        try {
            final BedrockAcceptedResources.Source source = BedrockAcceptedResources.source(resourceManager);
            // No accepted source, or no archive, means no program; apply then withdraws the
            // published one.
            if (source == null) {
                return null;
            }
            final String token = NativeUiContext.token(BedrockResourcePackPayloads.sourcesKey(source.index()));
            final NativeActorLibrary.Archive archive = BedrockAcceptedResources.archive(source).orElse(null);
            if (archive == null) {
                return null;
            }
            // An equal token reuses the previous complete preparation.
            synchronized (BedrockUiContext.class) {
                if (retained != null && retained.token().equals(token)) {
                    return retained;
                }
            }
            final Prepared prepared = new Prepared(token, NativeUiContext.program(archive.layers()));
            synchronized (BedrockUiContext.class) {
                retained = prepared;
            }
            return prepared;
        } catch (final Exception | LinkageError unavailable) {
            LOGGER.warn("Could not build the native UI program from accepted sources; native UI stays vanilla", unavailable);
            return null;
        }
    }

    @Override
    protected void apply(final Prepared prepared, final ResourceManager resourceManager, final ProfilerFiller profiler) {
        // Counted even when preparation produced nothing.
        reloads++;
        if (prepared == null) {
            STATE.set(null);
            confirm();
            return;
        }
        publish(prepared.token(), prepared.program());
        confirm();
    }

    public static int publish(final String token, final JsonUiProgram program) {
        final int generation;
        synchronized (BedrockUiContext.class) {
            generation = ++generations;
        }
        STATE.set(new State(generation, token, program));
        return generation;
    }

    private static void confirm() {
        final State state = STATE.get();
        final Minecraft client = Minecraft.getInstance();
        // Nothing is sent outside a connection; the JOIN hook calls confirm again once a
        // connection exists.
        if (client == null || client.getConnection() == null) {
            return;
        }
        // A null state sends a withdrawal; otherwise the current generation and token are sent,
        // for example generation 3 after the third publish since startup.
        ClientPlayNetworking.send(new NativeUiContextPayload(state == null
            ? NativeUiContext.Confirmation.withdrawal()
            : new NativeUiContext.Confirmation(state.generation, state.token)));
    }
}
