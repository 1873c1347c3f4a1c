/*
 * Reload listener that reads custom-block properties and culling definitions from the topmost
 * server-sourced pack. It publishes both as one State snapshot, which current() and
 * currentCulling() read. prepare swaps in a fresh State object with unchanged contents and
 * remembers it as a token. apply installs the new data only if that token is still current, so a
 * clear() or a later prepare in between discards stale results.
 */
package com.viaversion.viafabricplus.bedrock.block;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.draberia.viabedrock.api.model.CustomBlockCulling;
import net.draberia.viabedrock.api.model.CustomBlockProperties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Publishes the server pack's Bedrock custom-block metadata through Minecraft's reload system.
 */
public final class BedrockCustomBlockResources
    extends SimplePreparableReloadListener<BedrockCustomBlockResources.Prepared> {
    private static final Logger LOGGER = LogManager.getLogger("Bedrock custom blocks");
    /**
     * Only the properties file uses this constant; the culling location is built inline in
     * prepare.
     */
    private static final Identifier LOCATION = Identifier.fromNamespaceAndPath("viabedrock", "custom_blocks.json");
    /**
     * Starts with empty maps, so reads before the first reload return empty results.
     */
    private static final AtomicReference<State> STATE = new AtomicReference<>(new State(Map.of(), Map.of()));

    public static Map<Integer, CustomBlockProperties> current() {
        return STATE.get().definitions();
    }

    public static void clear() {
        STATE.set(new State(Map.of(), Map.of()));
    }

    @Override
    protected Prepared prepare(final ResourceManager resources, final ProfilerFiller profiler) {
        // Creates a new instance with the same contents, so readers see no change while the object
        // identity serves as the compareAndSet token.
        final State pending = STATE.updateAndGet(current -> new State(current.definitions(), current.culling()));
        return new Prepared(pending, read(resources, LOCATION, CustomBlockProperties::decode),
            read(resources, Identifier.fromNamespaceAndPath("viabedrock", "block_culling.json"),
                CustomBlockCulling::decode));
    }

    public static Map<Integer, CustomBlockCulling.Definition> currentCulling() {
        return STATE.get().culling();
    }

    /**
     * Scans the stack from its last entry and skips resources whose pack source is not SERVER. The
     * first server resource found is decoded, and any IO or decoding error is logged and yields an
     * empty map without trying lower server packs. With no server resource at all, the result is
     * also empty.
     */
    private static <T> Map<Integer, T> read(final ResourceManager resources, final Identifier location,
                                            final Function<JsonElement, Map<Integer, T>> decoder) {
        final List<Resource> stack = resources.getResourceStack(location);
        // Only the topmost resource from a server pack is used.
        for (int i = stack.size() - 1; i >= 0; i--) {
            final Resource resource = stack.get(i);
            if (resource.source().location().source() != PackSource.SERVER) {
                continue;
            }
            try (final InputStream input = resource.open()) {
                // The whole file is read as UTF-8 and parsed with ViaVersion's bundled Gson before
                // it is handed to the decoder.
                return decoder.apply(JsonParser.parseString(new String(input.readAllBytes(), StandardCharsets.UTF_8)));
            } catch (final IOException | RuntimeException error) {
                LOGGER.warn("Could not load Bedrock block metadata {}", location, error);
                return Map.of();
            }
        }
        return Map.of();
    }

    @Override
    protected void apply(final Prepared prepared, final ResourceManager resources, final ProfilerFiller profiler) {
        // compareAndSet compares by identity, so it succeeds only when nothing replaced the token
        // since this reload's prepare.
        STATE.compareAndSet(prepared.pending(), new State(prepared.definitions(), prepared.culling()));
    }

    /**
     * Immutable snapshot that pairs the properties and culling maps, so readers always see both
     * maps from the same reload.
     */
    record State(
        Map<Integer, CustomBlockProperties> definitions,
        Map<Integer, CustomBlockCulling.Definition> culling
    ) {
    }

    /**
     * Carries the token captured in prepare along with the freshly decoded maps into apply.
     */
    record Prepared(
        State pending,
        Map<Integer, CustomBlockProperties> definitions,
        Map<Integer, CustomBlockCulling.Definition> culling
    ) {
    }
}
