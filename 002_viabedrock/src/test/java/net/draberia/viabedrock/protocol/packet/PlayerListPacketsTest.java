/*
 * Tests how Bedrock PLAYER_LIST packets become Java player info, teams and skin payloads.
 * listAdding() builds an add list with one shared skin. nextJavaPlayer() reads one
 * PLAYER_INFO_UPDATE and the SET_PLAYER_TEAM after it, and assertRemoved() sends a removal and
 * checks the packets that follow. Java names are cut down to valid, unique names of at most 16
 * characters, while the Bedrock name survives as the team prefix. The client's own entry is mapped
 * to its Java player's uuid.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import io.netty.buffer.ByteBuf;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.UUID;

import net.draberia.viabedrock.api.model.NativeSkinAssembler;
import net.draberia.viabedrock.api.model.NativeSkinFragment;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.TranslatorSession;
import net.draberia.viabedrock.protocol.model.SkinData;
import net.draberia.viabedrock.protocol.storage.ChannelStorage;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

import org.junit.jupiter.api.Test;

import static net.draberia.viabedrock.protocol.TranslatorSession.packet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PlayerListPacketsTest {

    private final TranslatorSession session = new TranslatorSession();
    private final UserConnection user = this.session.user;

    @Test
    void theSkinsOfListedPlayersReachTheClientWithItsOwnMarkedLocal() {
        // Only with this channel registered are skin fragments sent.
        this.user.get(ChannelStorage.class).addChannels(List.of(NativeSkinFragment.CHANNEL));
        // The client player is created with 1L as its first id. The first listed player, self,
        // gets list unique id 1 and is the one reported as local.
        this.user.get(EntityTracker.class).addEntity(new ClientPlayerEntity(this.user, 1L, 9L, 1, UUID.randomUUID()));
        final UUID self = UUID.randomUUID();
        final UUID other = UUID.randomUUID();
        assertFalse(this.user.transformClientbound(listAdding(List.of(self, other), List.of("", ""))));

        for (final UUID uuid : List.of(self, other)) {
            // Each player's skin arrives as its own fragment, in list order.
            final NativeSkinFragment fragment = this.session.payload(NativeSkinFragment.CHANNEL, NativeSkinFragment.TYPE);
            assertEquals(uuid, fragment.player());
            assertEquals(uuid == self, fragment.localPlayer());
            // The fragment is assembled without any others, so the whole skin fit in one fragment.
            final SkinData received = new NativeSkinAssembler().accept(fragment);
            assertTrue(received != null && received.skinId().equals("Custom"));
        }
    }

    /**
     * Each listed player reaches the client as Java player info under a valid Java name, in a vb_
     * team with its Bedrock name as the prefix; a player the list removes is removed.
     */
    @Test
    void listedPlayersBecomeJavaPlayersInTeamsNamedByTheirBedrockNames() {
        final UUID steve = UUID.randomUUID();
        // The space in "Steve Builder" is not valid in a Java name, so it becomes "Steve_Builder".
        assertFalse(this.user.transformClientbound(listAdding(List.of(steve, UUID.randomUUID()), List.of("Steve Builder", "Alex"))));
        String steveTeam = null;
        // Each pair is the Bedrock name and the Java name expected from it, in list order.
        for (final String[] names : new String[][]{{"Steve Builder", "Steve_Builder"}, {"Alex", "Alex"}}) {
            final String[] player = this.nextJavaPlayer();
            assertEquals(names[1], player[1]);
            assertTrue(player[2].startsWith("vb_"));
            // Keeps Steve's team, the first one read, so its removal can be checked.
            if (steveTeam == null) steveTeam = player[2];
            assertEquals(names[0], player[3]);
            assertEquals(names[1], player[4]);
        }

        // Steve is no client player here, so he is removed under his own uuid.
        this.assertRemoved(steve, steve, steveTeam);
    }

    /**
     * Bedrock names that give the same Java name are listed under Java names of their own, at
     * most 16 letters, each its own team's member.
     */
    @Test
    void playersWhoseNamesGiveTheSameJavaNameAreEachListedUnderTheirOwn() {
        // The Cyrillic names turn into four underscores each. "Steve Miner Steve" is 17
        // characters, becoming "Steve_Miner_Steve" and then cut to 16, and the literal underscore
        // name collides with it.
        final List<String> names = List.of("Иван", "Петр", "Steve Miner Steve", "Steve_Miner_Steve");
        assertFalse(this.user.transformClientbound(listAdding(names.stream().map(name -> UUID.randomUUID()).toList(), names)));
        // A second "____" gets "2" appended, giving "____2". "Steve_Miner_Stev" is already 16
        // long, so its clash replaces the last letter: "Steve_Miner_Ste2".
        for (final String javaName : List.of("____", "____2", "Steve_Miner_Stev", "Steve_Miner_Ste2")) {
            final String[] player = this.nextJavaPlayer();
            assertEquals(javaName, player[1]);
            assertEquals(javaName, player[4]);
        }
    }

    /**
     * The client's own entry is listed and removed under its Java player's uuid, so its profile
     * finds its Bedrock name.
     */
    @Test
    void theClientsOwnEntryGoesByItsJavaPlayersUuid() {
        final UUID javaUuid = UUID.randomUUID();
        // The client player's Java uuid differs from the uuid its list entry is sent under.
        this.user.get(EntityTracker.class).addEntity(new ClientPlayerEntity(this.user, 1L, 9L, 1, javaUuid));
        final UUID self = UUID.randomUUID();
        assertFalse(this.user.transformClientbound(listAdding(List.of(self), List.of("Alice"))));
        final String[] player = this.nextJavaPlayer();
        // The entry is listed under the Java uuid, and its team is named from that uuid.
        assertEquals(javaUuid.toString(), player[0]);
        assertEquals("vb_" + javaUuid, player[2]);
        assertEquals("Alice", player[3]);
        // Removal is sent under the Bedrock uuid and must arrive under the Java one.
        this.assertRemoved(self, javaUuid, player[2]);
    }

    /**
     * The next Java player info and its team: the uuid, the Java name, the team's name, its
     * prefix and its member.
     */
    private String[] nextJavaPlayer() {
        // Fails unless the info is the next packet and holds exactly one entry.
        final ByteBuf info = this.session.java(ClientboundPackets26_3.PLAYER_INFO_UPDATE);
        assertEquals(0x09, info.readUnsignedByte()); // add player, listed
        assertEquals(1, Types.VAR_INT.readPrimitive(info));
        final UUID uuid = Types.UUID.read(info);
        final String javaName = Types.STRING.read(info);
        final ByteBuf team = this.session.java(ClientboundPackets26_3.SET_PLAYER_TEAM);
        final String teamName = Types.STRING.read(team);
        assertEquals(0, team.readByte()); // add
        // Skips the display name, the flags byte and three varint fields to reach the prefix.
        Types.TAG.read(team);
        team.readByte();
        for (int i = 0; i < 3; i++) Types.VAR_INT.readPrimitive(team);
        final String prefix = (String) Types.TAG.read(team).getValue();
        Types.TAG.read(team);
        // The team has exactly one member, the Java name.
        assertEquals(1, Types.VAR_INT.readPrimitive(team));
        return new String[]{uuid.toString(), javaName, teamName, prefix, Types.STRING.read(team)};
    }

    /**
     * The list removes a player: its Java info under this uuid and its team go.
     */
    private void assertRemoved(final UUID uuid, final UUID javaUuid, final String teamName) {
        final ByteBuf removal = packet(ClientboundBedrockPackets.PLAYER_LIST.getId());
        // Action 1 removes; each entry is only a uuid.
        removal.writeByte(1);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(removal, 1);
        BedrockTypes.UUID.write(removal, uuid);
        assertFalse(this.user.transformClientbound(removal));
        final ByteBuf remove = this.session.java(ClientboundPackets26_3.PLAYER_INFO_REMOVE);
        assertEquals(1, Types.VAR_INT.readPrimitive(remove));
        assertEquals(javaUuid, Types.UUID.read(remove));
        final ByteBuf team = this.session.java(ClientboundPackets26_3.SET_PLAYER_TEAM);
        assertEquals(teamName, Types.STRING.read(team));
        // Mode 1 removes the whole team.
        assertEquals(1, team.readByte()); // remove
    }

    /**
     * A PLAYER_LIST adding these players by these names, with unique ids from 1 and one skin.
     */
    private static ByteBuf listAdding(final List<UUID> players, final List<String> names) {
        // A 64 by 64 skin with id "Custom", the id the skin test checks after assembly.
        final SkinData skin = new SkinData("Custom", "{}", new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), List.of(), null, "", "1.0.0", "",
            false, false, false, true, "", "Custom#1", "wide", "#0", List.of(), List.of(), false, "playfab", "");
        final ByteBuf list = packet(ClientboundBedrockPackets.PLAYER_LIST.getId());
        list.writeByte(0); // add
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(list, players.size());
        for (int i = 0; i < players.size(); i++) {
            BedrockTypes.UUID.write(list, players.get(i));
            // Unique ids count from 1 in list order.
            BedrockTypes.VAR_LONG.write(list, i + 1L);
            BedrockTypes.STRING.write(list, names.get(i));
            BedrockTypes.STRING.write(list, ""); // xuid
            BedrockTypes.STRING.write(list, ""); // platform chat id
            // An int of 7 after the chat id, then the skin.
            list.writeIntLE(7);
            BedrockTypes.SKIN.write(list, skin);
            // Three false flags and a zero int close each entry.
            list.writeBoolean(false).writeBoolean(false).writeBoolean(false);
            list.writeIntLE(0);
        }
        return list;
    }
}
