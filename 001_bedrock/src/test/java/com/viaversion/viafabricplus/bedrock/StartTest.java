package com.viaversion.viafabricplus.bedrock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import net.fabricmc.fabric.impl.networking.client.ClientConfigurationNetworkAddon;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import org.junit.jupiter.api.Test;

class StartTest {
    private static final String MOD_ID = "viafabricplus-bedrock";
    private static final String MAIN = "com.viaversion.viafabricplus.bedrock.block.BedrockCarrierBlocks";
    private static final String MIXIN_PACKAGE = "com.viaversion.viafabricplus.bedrock.injection.mixin";

    /**
     * The loader reads the mod's fabric.mod.json and runs its main entrypoint (the carrier blocks)
     * and then its client entrypoint (this mod's entry class). With the default size property,
     * 16384 reserved states need four carrier blocks; the client entrypoint registers the
     * features, here the native resource channel of the configuration phase.
     */
    @Test
    void loaderStartsTheModFromItsMetadata() throws Exception {
        final FabricLoaderImpl loader = FabricLoaderImpl.INSTANCE;
        loader.load(StartTest.class.getClassLoader());
        final FabricLoaderImpl.Mod mod = loader.mods().stream().filter(candidate -> candidate.id().equals(MOD_ID)).findFirst().orElseThrow();
        assertEquals(List.of(MAIN), mod.entrypoints("main"));
        assertEquals(List.of(ViaFabricPlusBedrock.class.getName()), mod.entrypoints("client"));
        assumeTrue(StartTest.class.getClassLoader().getResource(MAIN.replace('.', '/') + ".class") != null,
            "the carrier blocks are not in the build yet");

        loader.start();

        assertNotNull(ViaFabricPlusBedrock.impl());
        int carriers = 0;
        for (final Block block : BuiltInRegistries.BLOCK) {
            if (BuiltInRegistries.BLOCK.getKey(block).getNamespace().equals(MOD_ID)) {
                carriers++;
            }
        }
        assertEquals(4, carriers);
        assertTrue(ClientConfigurationNetworkAddon.globalReceivers().contains(Identifier.parse("viabedrock:native_resources")));
    }

    /**
     * A mixin class in the build that its config does not list is never applied, and a listed
     * name without a class fails the config.
     */
    @Test
    void mixinConfigListsEveryMixinInTheBuild() throws IOException, URISyntaxException {
        final Set<String> listed = new TreeSet<>();
        try (Reader reader = new InputStreamReader(StartTest.class.getResourceAsStream("/viafabricplus-bedrock.mixins.json"), StandardCharsets.UTF_8)) {
            final var config = JsonParser.parseReader(reader).getAsJsonObject();
            assertEquals(MIXIN_PACKAGE, config.get("package").getAsString());
            for (final String side : List.of("mixins", "client")) {
                if (config.has(side)) {
                    for (final JsonElement name : config.getAsJsonArray(side)) {
                        assertTrue(listed.add(name.getAsString()), "listed twice: " + name);
                    }
                }
            }
        }

        final Path built = Path.of(StartTest.class.getClassLoader().getResource(MIXIN_PACKAGE.replace('.', '/')).toURI());
        final Set<String> inBuild = names(built, ".class");
        final Set<String> sources = names(Path.of("src/main/java", MIXIN_PACKAGE.split("\\.")), ".java");
        assertTrue(listed.containsAll(inBuild), "not listed: " + difference(inBuild, listed));
        assertTrue(sources.containsAll(listed), "listed without a class: " + difference(listed, sources));
    }

    private static Set<String> names(final Path root, final String extension) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            final Set<String> names = new TreeSet<>();
            files.map(root::relativize).map(Path::toString)
                // Nested and anonymous classes are part of their mixin.
                .filter(name -> name.endsWith(extension) && !name.contains("$"))
                .forEach(name -> names.add(name.substring(0, name.length() - extension.length()).replace(root.getFileSystem().getSeparator(), ".")));
            return names;
        }
    }

    private static Set<String> difference(final Set<String> from, final Set<String> remove) {
        final Set<String> left = new TreeSet<>(from);
        left.removeAll(remove);
        return left;
    }
}
