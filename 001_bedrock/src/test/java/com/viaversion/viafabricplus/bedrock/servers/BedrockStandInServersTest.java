package com.viaversion.viafabricplus.bedrock.servers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import com.viaversion.viafabricplus.bedrock.TranslatorJoins;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.lan.BedrockLanAddress;
import com.viaversion.viafabricplus.bedrock.lan.BedrockLanDiscovery;
import com.viaversion.viafabricplus.bedrock.lan.BedrockLanWorld;
import com.viaversion.viafabricplus.bedrock.protocoltranslator.network.BedrockConnectionUtil;
import com.viaversion.viafabricplus.bedrock.protocoltranslator.network.NetherNetServerStatus;
import com.viaversion.viafabricplus.bedrock.screen.BedrockLanScreen;
import com.viaversion.viafabricplus.bedrock.screen.BedrockServersScreen;
import com.viaversion.viafabricplus.screen.base.VFPScreen;
import io.netty.channel.ChannelFuture;
import net.draberia.minecraftauth.bedrock.BedrockAuthManager;
import net.fabricmc.loader.impl.launch.BedrockStandInServer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.Connection;
import net.minecraft.server.network.EventLoopGroupHolder;
import org.cloudburstmc.netty.channel.nethernet.NetherNetClientChannel;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BedrockStandInServersTest {
    private static final BedrockAuthManager ACCOUNT = new BedrockAuthManager("2535400000000000", "Steve");
    private static BedrockStandInServer server;

    @BeforeAll
    static void start() throws Exception {
        TranslatorJoins.start();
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

    /**
     * The server list's ping of a NetherNet entry: the join info on the entry's address.
     */
    @Test
    void netherNetStatusIsAnswered() throws Exception {
        final URI address = URI.create(server.catalog());
        final NetherNetServerStatus status = NetherNetServerStatus.query(address.getHost(), address.getPort());
        assertEquals(new NetherNetServerStatus("Stand-in world", "1.26.60", 2225, 3, 8), status);
    }

    /**
     * The connector's dial of a NetherNet address: signaled over HTTP, the game's connection gets
     * a NetherNet channel to the server.
     */
    @Test
    void netherNetAddressIsDialed() throws Exception {
        final URI address = URI.create(server.catalog());
        assertDialed(new InetSocketAddress(address.getHost(), address.getPort()));
    }

    /**
     * A catalogue join's connect-screen entry is named by the server's host as given and its port,
     * though the address stays unresolved.
     */
    @Test
    void netherNetEntryIsNamedByHostAndPort() {
        assertEquals("Bedrock NetherNet 127.0.0.1:42747", BedrockConnectionUtil.netherNetName(InetSocketAddress.createUnresolved("127.0.0.1", 42747)));
    }

    /**
     * The connector's dial of a LAN world the discovery found: signaled over the world's discovery
     * socket, the game's connection gets a NetherNet channel to it.
     */
    @Test
    void lanWorldIsDialed() throws Exception {
        final BedrockLanWorld world = BedrockLanDiscovery.discover().get(10, TimeUnit.SECONDS).stream()
            .filter(found -> found.networkId() == BedrockStandInServer.NETWORK_ID).findFirst().orElseThrow();
        assertDialed(new BedrockLanAddress(world, BedrockLanWorld.AuthMode.SELF_SIGNED));
    }

    private static void assertDialed(final SocketAddress address) throws InterruptedException {
        final Connection connection = new Connection();
        final ChannelFuture dialed = BedrockConnectionUtil.openNetherNet(address, EventLoopGroupHolder.remote(false), connection);
        try {
            assertTrue(dialed.await(15, TimeUnit.SECONDS) && dialed.isSuccess(), String.valueOf(dialed.cause()));
            assertInstanceOf(NetherNetClientChannel.class, dialed.channel());
            assertSame(dialed.channel(), connection.channel());
        } finally {
            dialed.channel().close();
        }
    }

    /**
     * The rows of the screen's list, as narrated, once they satisfy the check or 15 s have passed;
     * the screen is rebuilt from the thread that got the answer.
     */
    private static List<String> rows(final Screen screen, final Predicate<List<String>> shown) throws InterruptedException {
        final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        List<String> rows = List.of();
        while (!shown.test(rows) && System.nanoTime() < deadline) {
            Thread.sleep(50);
            try {
                for (final GuiEventListener child : List.copyOf(screen.children())) {
                    if (child instanceof VFPScreen.ActionList list) rows = list.children().stream().map(row -> row.getNarration().getString()).toList();
                }
            } catch (final ConcurrentModificationException rebuilding) {
                // Read again on the next round.
            }
        }
        return rows;
    }

    /**
     * The servers screen, opened as its settings button opens it while signed in, loads the
     * catalogue and lists the stand-in server.
     */
    @Test
    void serversScreenListsTheCatalogue() throws Exception {
        ViaFabricPlusBedrock.impl().account().login();
        final BedrockServersScreen screen = new BedrockServersScreen();
        try {
            screen.open(Minecraft.getInstance().gui.screen());
            assertEquals(List.of("Stand-in world, stand-in"), rows(screen, List.of("Stand-in world, stand-in")::equals));
        } finally {
            Minecraft.getInstance().gui.setScreen(null);
        }
    }

    /**
     * The LAN screen, opened as its settings button opens it, scans and lists the stand-in's world.
     */
    @Test
    void lanScreenListsTheDiscoveredWorld() throws Exception {
        final BedrockLanScreen screen = new BedrockLanScreen();
        try {
            screen.open(Minecraft.getInstance().gui.screen());
            assertTrue(rows(screen, rows -> rows.contains("Stand-in world, 1.26.60, 3/8")).contains("Stand-in world, 1.26.60, 3/8"));
        } finally {
            Minecraft.getInstance().gui.setScreen(null);
        }
    }
}
