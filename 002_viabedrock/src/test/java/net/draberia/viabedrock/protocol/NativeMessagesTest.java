/*
 * Each test builds one TranslatorSession, seeds its EntityTracker, ChannelStorage or other
 * storages, then feeds one side of the connection and reads the other end of the EmbeddedChannel.
 * readOutbound yields the Bedrock packets headed to the server, and readInbound yields the Java
 * packets headed to the client. The state a packet depends on must be in place before that packet
 * is transformed: the entity it names must be tracked and the channels it answers on registered.
 * The payload and register helpers build serverbound CUSTOM_PAYLOAD packets in the same layout the
 * client sends.
 */
package net.draberia.viabedrock.protocol;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.entities.EntityTypes26_3;
import com.viaversion.viaversion.api.minecraft.entitydata.EntityData;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.draberia.viabedrock.api.model.CommandMinecartEdit;
import net.draberia.viabedrock.api.model.LocatorBarSnapshot;
import net.draberia.viabedrock.api.model.LocatorBarWaypoint;
import net.draberia.viabedrock.api.model.NativeSkinChange;
import net.draberia.viabedrock.api.model.NativeSkinFragment;
import net.draberia.viabedrock.api.model.PlayerInventoryScreenRequest;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorDataIds;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.InteractPacketPayload_Action;
import net.draberia.viabedrock.protocol.model.LocatorBarUpdate;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.model.SkinData;
import net.draberia.viabedrock.protocol.storage.ChannelStorage;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.PlayerInventoryScreenTracker;
import net.draberia.viabedrock.protocol.storage.PlayerListStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;
import net.draberia.viabedrock.protocol.types.entitydata.EntityDataTypesBedrock;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The messages between the client and the translator, through the protocol: a client payload in
 * becomes the Bedrock packet out, a Bedrock update in becomes the payload out.
 */
class NativeMessagesTest {

    /**
     * JUnit makes a new test instance for each method by default, so every test gets its own
     * session; channel and user below are the same objects the session holds.
     */
    private final TranslatorSession session = new TranslatorSession();
    private final EmbeddedChannel channel = this.session.channel;
    private final UserConnection user = this.session.user;


    @Test
    void commandMinecartEditBecomesTheBedrockCommandBlockUpdate() {
        // The entity is tracked with Java id 42, which the edit names, and with 7 as the id the
        // Bedrock update must carry.
        this.user.get(EntityTracker.class).addEntity(new Entity(this.user, 5L, 7L, "minecraft:command_block_minecart", 42, UUID.randomUUID(), EntityTypes26_3.COMMAND_BLOCK_MINECART));

        // The payload itself is consumed, hence false; the Bedrock packet it produces goes out
        // separately and is read from the outbound side.
        assertFalse(this.user.transformServerbound(payload(CommandMinecartEdit.CHANNEL, CommandMinecartEdit.TYPE, new CommandMinecartEdit(42, "say hi", true, 150000, false))));
        final ByteBuf update = this.channel.readOutbound();
        assertEquals(ServerboundBedrockPackets.COMMAND_BLOCK_UPDATE.getId(), Types.VAR_INT.readPrimitive(update));
        // The leading flag is false for this minecart update.
        assertFalse(update.readBoolean());
        assertEquals(7L, BedrockTypes.UNSIGNED_VAR_LONG.read(update));
        assertEquals("say hi", BedrockTypes.STRING.read(update));
        // The three strings here are skipped without being checked.
        for (int i = 0; i < 3; i++) BedrockTypes.STRING.read(update);
        // The true given in the edit comes through here.
        assertEquals(true, update.readBoolean());
        // The edit asked for 150000, and the update carries 99999 instead.
        assertEquals(99999, update.readIntLE());
    }

    @Test
    void javaCommandMinecartEditKeepsTheMinecartsDelayAndOtherEntitiesAreDropped() {
        final Entity minecart = new Entity(this.user, 5L, 7L, "minecraft:command_block_minecart", 42, UUID.randomUUID(), EntityTypes26_3.COMMAND_BLOCK_MINECART);
        // A tick delay of 20 is put on the Bedrock entity data, because the Java packet built by
        // setCommandMinecart has no delay field of its own.
        minecart.entityData().put(ActorDataIds.COMMAND_BLOCK_TICK_DELAY, new EntityData(ActorDataIds.COMMAND_BLOCK_TICK_DELAY.getValue(), EntityDataTypesBedrock.INT, 20));
        this.user.get(EntityTracker.class).addEntity(minecart);
        this.user.get(EntityTracker.class).addEntity(new Entity(this.user, 6L, 8L, "minecraft:armor_stand", 43, UUID.randomUUID(), EntityTypes26_3.ARMOR_STAND));

        final ByteBuf update = setCommandMinecart(42);
        // True means the Java packet was rewritten in place into the Bedrock one and passed on, so
        // the test reads the same buffer it sent.
        assertTrue(this.user.transformServerbound(update));
        assertEquals(ServerboundBedrockPackets.COMMAND_BLOCK_UPDATE.getId(), Types.VAR_INT.readPrimitive(update));
        assertFalse(update.readBoolean());
        assertEquals(7L, BedrockTypes.UNSIGNED_VAR_LONG.read(update));
        assertEquals("say hi", BedrockTypes.STRING.read(update));
        for (int i = 0; i < 3; i++) BedrockTypes.STRING.read(update);
        // This flag is false, where the payload route in the previous test produced true.
        assertEquals(false, update.readBoolean());
        // The 20 placed on the minecart's entity data is carried over unchanged.
        assertEquals(20, update.readIntLE());

        // Java id 43 is the armor stand, which is not a command minecart, so the packet is
        // dropped.
        assertFalse(this.user.transformServerbound(setCommandMinecart(43)));
    }

    /**
     * Writes a Java SET_COMMAND_MINECART packet: the entity's Java id, the command "say hi" and a
     * false flag.
     */
    private static ByteBuf setCommandMinecart(final int javaId) {
        final ByteBuf packet = Unpooled.buffer();
        Types.VAR_INT.writePrimitive(packet, ServerboundPackets26_3.SET_COMMAND_MINECART.getId());
        Types.VAR_INT.writePrimitive(packet, javaId);
        Types.STRING.write(packet, "say hi");
        packet.writeBoolean(false);
        return packet;
    }

    @Test
    void playerInventoryScreenRequestOpensTheBedrockInventory() {
        // The local player gets 9 as the id that the Interact packet later names.
        this.user.get(EntityTracker.class).addEntity(new ClientPlayerEntity(this.user, 1L, 9L, 1, UUID.randomUUID()));
        // The screen tracker is put with a supplier that always returns 0.
        this.user.put(new PlayerInventoryScreenTracker(this.user, () -> 0L));
        // The close channel is registered before the request is sent; the register payload is
        // consumed, hence false.
        assertFalse(this.user.transformServerbound(register("viabedrock:player_inventory_screen_close_v1")));

        assertFalse(this.user.transformServerbound(payload(PlayerInventoryScreenRequest.CHANNEL, PlayerInventoryScreenRequest.TYPE, new PlayerInventoryScreenRequest(true, 1L))));
        final ByteBuf interact = this.channel.readOutbound();
        assertEquals(ServerboundBedrockPackets.INTERACT.getId(), Types.VAR_INT.readPrimitive(interact));
        // The request is turned into an OpenInventory interaction.
        assertEquals(InteractPacketPayload_Action.OpenInventory.getValue(), interact.readUnsignedByte());
        // The local player's id 9 is sent here, and no position follows.
        assertEquals(9L, BedrockTypes.UNSIGNED_VAR_LONG.read(interact));
        assertNull(BedrockTypes.OPTIONAL_POSITION_3F.read(interact));
    }

    @Test
    void locatorBarUpdatesReachTheClientAsOneSnapshotAndShowTheirActorsWaypoint() {
        // The snapshot channel is added straight to ChannelStorage rather than through a register
        // payload, so no handshake traffic is queued ahead of the test's packets.
        this.user.get(ChannelStorage.class).addChannels(List.of(LocatorBarSnapshot.CHANNEL));
        // addEntity returns the entity it tracked. This player has unique id 77, which the
        // waypoint names below, and 8 as the id that MOVE_ACTOR_ABSOLUTE uses.
        final Entity player = this.user.get(EntityTracker.class).addEntity(new Entity(this.user, 77L, 8L, "minecraft:player", 3, UUID.randomUUID(), EntityTypes26_3.PLAYER));
        final ByteBuf status = TranslatorSession.packet(ClientboundBedrockPackets.PLAY_STATUS.getId());
        status.writeInt(3); // the player spawns
        assertFalse(this.user.transformClientbound(status));
        // Drains everything the spawn produced, so the reads below see only output from the
        // locator update onward.
        while (this.channel.readInbound() != null) {
        }
        final UUID group = UUID.randomUUID();
        final ByteBuf locator = TranslatorSession.packet(ClientboundBedrockPackets.LOCATOR_BAR.getId());
        BedrockTypes.UNSIGNED_VAR_INT.write(locator, 1);
        BedrockTypes.UUID.write(locator, group);
        // After the count, the group UUID and the field mask, each field is preceded by a presence
        // flag. The fields run in this order: the position, the dimension, the texture, two
        // floats, the color, a flag, and then the actor unique id 77 followed by the ADD action.
        locator.writeIntLE(LocatorBarUpdate.ALL_FIELDS);
        locator.writeBoolean(true).writeBoolean(true);
        locator.writeBoolean(true);
        BedrockTypes.POSITION_3F.write(locator, new Position3f(1.5F, 64F, -3F));
        BedrockTypes.VAR_INT.write(locator, 0); // overworld
        locator.writeBoolean(true);
        BedrockTypes.STRING.write(locator, "textures/ui/locator_dot");
        locator.writeBoolean(true).writeFloatLE(1F).writeFloatLE(2F);
        locator.writeBoolean(true).writeIntLE(0xFF00FF00);
        locator.writeBoolean(true).writeBoolean(false);
        locator.writeBoolean(true);
        BedrockTypes.VAR_LONG.write(locator, 77L);
        locator.writeByte(LocatorBarUpdate.ADD);
        assertFalse(this.user.transformClientbound(locator));

        // payload skips other inbound packets up to the first one on the snapshot channel; the
        // snapshot's waypoints are keyed by group UUID.
        final LocatorBarWaypoint waypoint = this.session.payload(LocatorBarSnapshot.CHANNEL, LocatorBarSnapshot.TYPE).waypoints().get(group);
        assertEquals(new Position3f(1.5F, 64F, -3F), waypoint.position().position());
        assertEquals(77L, waypoint.actorUniqueId());
        // The color is carried through as the same int that was written.
        assertEquals(0xFF00FF00, waypoint.color());

        // The actor the waypoint names is tracked where it moves.
        final ByteBuf move = TranslatorSession.packet(ClientboundBedrockPackets.MOVE_ACTOR_ABSOLUTE.getId());
        // The move targets id 8, the player that the waypoint named through its unique id 77.
        BedrockTypes.UNSIGNED_VAR_LONG.write(move, 8L);
        move.writeByte(0x01);
        BedrockTypes.POSITION_3F.write(move, new Position3f(10.5F, 70F, -0.5F));
        move.writeByte(0).writeByte(0).writeByte(0);
        // The return value is not checked; only the Java packets the move produces matter here.
        this.user.transformClientbound(move);
        ByteBuf packet;
        // Other Java packets that the move produces are skipped until the TRACKED_WAYPOINT
        // arrives.
        do {
            packet = this.channel.readInbound();
        } while (Types.VAR_INT.readPrimitive(packet) != ClientboundPackets26_3.TRACKED_WAYPOINT.getId());
        assertEquals(0, Types.VAR_INT.readPrimitive(packet)); // track
        // This flag is read past without being checked.
        packet.readBoolean();
        // The waypoint is identified by the player's Java UUID, which links the Bedrock actor id
        // to the Java entity the client knows.
        assertEquals(player.javaUuid(), Types.UUID.read(packet));
    }

    @Test
    void aSkinFromTheClientGoesToTheServerAndItsEchoConfirmsIt() {
        final UUID uuid = UUID.randomUUID();
        // The local player must be tracked, marked as spawned and listed by name before a skin
        // change can be sent for it.
        this.user.get(EntityTracker.class).addEntity(new ClientPlayerEntity(this.user, 1L, 9L, 1, uuid)).setInitiallySpawned();
        this.user.get(PlayerListStorage.class).addPlayer(1L, uuid, "Steve");
        // Registering both channels makes the translator answer with its own minecraft:register
        // payload to the client, which is checked just below.
        assertFalse(this.user.transformServerbound(register("viabedrock:player_skin\0" + "viabedrock:skin_change_result_v1")));
        final ByteBuf offer = this.channel.readInbound();
        Types.VAR_INT.readPrimitive(offer);
        assertEquals("minecraft:register", Types.STRING.read(offer));

        final SkinData skin = new SkinData("Custom", "{}", new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), List.of(), null, "", "1.0.0", "",
            false, false, false, true, "", "Custom#1", "wide", "#0", List.of(), List.of(), false, "playfab", "");
        final UUID request = UUID.randomUUID();
        // The encoded skin is split into fragments, and each one is sent as its own payload that
        // is consumed. The test then reads a single outbound packet once all fragments are in.
        NativeSkinChange.split(request, NativeSkinFragment.encode(skin), fragment ->
            assertFalse(this.user.transformServerbound(payload(NativeSkinChange.CHANNEL, NativeSkinChange.TYPE, fragment))));
        final ByteBuf sent = this.channel.readOutbound();
        assertEquals(ServerboundBedrockPackets.PLAYER_SKIN.getId(), Types.VAR_INT.readPrimitive(sent));
        // The PLAYER_SKIN packet is sent for the local player's UUID.
        assertEquals(uuid, BedrockTypes.UUID.read(sent));
        // What the translator sent is kept so that it can be echoed back unchanged as the server's
        // reply.
        final SkinData echoed = BedrockTypes.SKIN.read(sent);

        final ByteBuf echo = Unpooled.buffer();
        Types.VAR_INT.writePrimitive(echo, ClientboundBedrockPackets.PLAYER_SKIN.getId());
        BedrockTypes.UUID.write(echo, uuid);
        BedrockTypes.SKIN.write(echo, echoed);
        // The echo is a Bedrock PLAYER_SKIN for the same UUID carrying the same skin, and it is
        // consumed rather than shown to the client.
        assertFalse(this.user.transformClientbound(echo));
        final ByteBuf result = this.channel.readInbound();
        Types.VAR_INT.readPrimitive(result);
        assertEquals("viabedrock:skin_change_result_v1", Types.STRING.read(result));
        // The result names the request UUID that the fragments carried and reports success as
        // true.
        assertEquals(new NativeSkinChange.Result(request, true), NativeSkinChange.Result.TYPE.read(result));
    }

    /**
     * Builds a serverbound CUSTOM_PAYLOAD on the given channel, with the value written by the
     * given type.
     */
    private static <T> ByteBuf payload(final String channel, final Type<T> type, final T value) {
        final ByteBuf packet = Unpooled.buffer();
        Types.VAR_INT.writePrimitive(packet, ServerboundPackets26_3.CUSTOM_PAYLOAD.getId());
        Types.STRING.write(packet, channel);
        type.write(packet, value);
        return packet;
    }

    /**
     * Builds a minecraft:register payload whose raw UTF-8 body is the channel list, with NUL
     * between names when a caller joins several.
     */
    private static ByteBuf register(final String channel) {
        final ByteBuf packet = Unpooled.buffer();
        Types.VAR_INT.writePrimitive(packet, ServerboundPackets26_3.CUSTOM_PAYLOAD.getId());
        Types.STRING.write(packet, "minecraft:register");
        packet.writeBytes(channel.getBytes(StandardCharsets.UTF_8));
        return packet;
    }
}
