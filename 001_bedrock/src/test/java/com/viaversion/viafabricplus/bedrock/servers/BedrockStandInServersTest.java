package com.viaversion.viafabricplus.bedrock.servers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.viaversion.viafabricplus.bedrock.lan.BedrockLanDiscovery;
import com.viaversion.viafabricplus.bedrock.lan.BedrockLanWorld;
import net.draberia.minecraftauth.bedrock.BedrockAuthManager;
import net.fabricmc.loader.impl.launch.BedrockStandInServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BedrockStandInServersTest {
    private static final BedrockAuthManager ACCOUNT = new BedrockAuthManager("2535400000000000", "Steve");
    private static BedrockStandInServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new BedrockStandInServer("Stand-in world", "1.26.60", 2225, 3, 8);
        System.setProperty(BedrockServerCatalog.PROPERTY, server.catalog());
    }

    @AfterAll
    static void stop() {
        System.clearProperty(BedrockServerCatalog.PROPERTY);
        server.close();
    }

    /**
     * The servers screen's path: the catalogue names the stand-in with its address, its player
     * count comes by experience id, and a ping of its address reads its status.
     */
    @Test
    void catalogueListsTheServerAndItsStatus() throws Exception {
        final List<BedrockServerCatalog.Server> servers = BedrockServerCatalog.load(ACCOUNT).get(5, TimeUnit.SECONDS);
        assertEquals(1, servers.size());
        final BedrockServerCatalog.Server listed = servers.getFirst();
        assertEquals("Stand-in world", listed.name());
        assertTrue(listed.featured() && listed.hasAddress());
        assertEquals(Map.of("stand-in", 3), BedrockServerCatalog.playerCounts(ACCOUNT).get(5, TimeUnit.SECONDS));

        final BedrockServerStatus.Status status = BedrockServerStatus.ping(listed).get(5, TimeUnit.SECONDS);
        assertEquals(3, status.players());
        assertEquals(8, status.maxPlayers());
        assertEquals("1.26.60", status.version());
    }

    /**
     * Without a catalogue setting the load fails instead of reaching any built-in address.
     */
    @Test
    void catalogueWithoutSettingFails() {
        final String catalog = System.clearProperty(BedrockServerCatalog.PROPERTY);
        try {
            assertTrue(BedrockServerCatalog.load(ACCOUNT).isCompletedExceptionally());
        } finally {
            System.setProperty(BedrockServerCatalog.PROPERTY, catalog);
        }
    }

    /**
     * The LAN screen's path: discovery on this machine finds the stand-in's world once.
     */
    @Test
    void lanDiscoveryFindsTheWorld() throws Exception {
        final List<BedrockLanWorld> worlds = BedrockLanDiscovery.discover().get(10, TimeUnit.SECONDS);
        assertEquals(1, worlds.stream().filter(world -> world.networkId() == BedrockStandInServer.NETWORK_ID).count());
        final BedrockLanWorld world = worlds.stream().filter(found -> found.networkId() == BedrockStandInServer.NETWORK_ID).findFirst().orElseThrow();
        assertEquals("Stand-in world", world.name());
        assertTrue(world.acceptsSelfSignedAuth() && world.compatible(2225));
    }
}
