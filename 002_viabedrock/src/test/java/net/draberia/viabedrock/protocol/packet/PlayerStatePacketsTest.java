/*
 * Tests that Bedrock player-state packets (fog, boss events, death info, actor data and dimension
 * change) come out as Java packets and as custom payloads on channels the client has announced.
 * Before each test the protocol is initialised on the session's user, five channels are announced,
 * an in-memory resource pack supplies the language strings, and a client player is added. Each
 * test writes raw Bedrock bytes through the bedrock helper, transforms them, and then reads what
 * reached the embedded channel in order through next and payload. Each read consumes a packet, so
 * the order of the reads must follow the order in which packets were produced.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.minecraft.GlobalBlockPosition;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.draberia.viabedrock.api.model.FogState;
import net.draberia.viabedrock.api.model.LastDeathLocation;
import net.draberia.viabedrock.api.model.NativeBossBarTints;
import net.draberia.viabedrock.api.model.NativeDeathText;
import net.draberia.viabedrock.api.model.PrimitiveShapesMessage;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.api.resourcepack.BaseGameVersion;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.TranslatorSession;
import net.draberia.viabedrock.protocol.data.enums.Dimension;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorDataIds;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.storage.ChannelStorage;
import net.draberia.viabedrock.protocol.storage.ChunkTracker;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.FogStorage;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;
import net.draberia.viabedrock.protocol.types.entitydata.EntityDataTypesBedrock;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static net.draberia.viabedrock.protocol.packet.PlayerPacketsTest.bedrock;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PlayerStatePacketsTest {

    private final TranslatorSession session = new TranslatorSession();
    private final UserConnection user = this.session.user;
    private final EmbeddedChannel channel = this.session.channel;
    /**
     * Assigned in connect. Tests read its lifetime snapshot and its position after a transform.
     */
    private ClientPlayerEntity player;

    @BeforeEach
    void connect() {
        // Initialises the protocol on this user before any storage is fetched from it below.
        new BedrockProtocol().init(this.user);
        // Announces the five channels whose payloads the tests decode.
        this.user.get(ChannelStorage.class).addChannels(List.of(FogState.CHANNEL, NativeBossBarTints.CHANNEL, NativeDeathText.CHANNEL,
            LastDeathLocation.CHANNEL, "viabedrock:primitive_shapes_v1"));
        final Content pack = new InMemoryContent();
        // A manifest with only a header name is enough to make the pack loadable here.
        pack.putString("manifest.json", "{\"header\":{\"name\":\"texts\"}}");
        // The death key puts §c before the killer's name; the death test expects one text with
        // that code stripped and one with it kept.
        pack.putString("texts/en_US.lang", "death.attack.mob=%1$s was slain by §c%2$s\nentity.zombie.name=Zombie");
        // Base game version 1.21.50, the single language pack, an empty set and true.
        this.user.put(new ResourcePackStorage(BaseGameVersion.parse("1.21.50"), List.of(new ResourcePack(pack)), Set.of(), true));
        // The third constructor argument, 100, is the value the combat-kill packet is later
        // asserted to carry.
        this.player = this.user.get(EntityTracker.class).addEntity(new ClientPlayerEntity(this.user, 1L, 1L, 100, UUID.randomUUID()));
    }

    @Test
    void fogLayersReachTheClientOnceJoined() {
        // One fog layer, minecraft:fog_hell, sent before the fog storage is marked joined.
        final ByteBuf fog = bedrock(ClientboundBedrockPackets.PLAYER_FOG);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(fog, 1);
        BedrockTypes.STRING.write(fog, "minecraft:fog_hell");
        assertFalse(this.user.transformClientbound(fog));
        // Nothing reaches the client while the storage is not yet joined.
        assertNull(this.channel.readInbound());

        // After markJoined, the same one-layer packet does produce a FogState payload.
        this.user.get(FogStorage.class).markJoined();
        final ByteBuf again = bedrock(ClientboundBedrockPackets.PLAYER_FOG);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(again, 1);
        BedrockTypes.STRING.write(again, "minecraft:fog_hell");
        assertFalse(this.user.transformClientbound(again));
        assertEquals("minecraft:fog_hell", FogState.TYPE.read(this.payload(FogState.CHANNEL)).layers().getFirst().identifier());
    }

    @Test
    void aRebeccaPurpleBossBarIsATintedWhiteBarUntilRemoved() {
        // Boss event for id 7 with player id 0, then the event type byte 0, two title strings, a
        // health of 0.5 and two trailing bytes.
        final ByteBuf add = bedrock(ClientboundBedrockPackets.BOSS_EVENT);
        BedrockTypes.VAR_LONG.write(add, 7L);
        BedrockTypes.VAR_LONG.write(add, 0L); // player
        add.writeByte(0);
        BedrockTypes.STRING.write(add, "Boss");
        BedrockTypes.STRING.write(add, "Boss");
        BedrockTypes.FLOAT_LE.write(add, 0.5F);
        add.writeByte(6).writeByte(2);
        assertFalse(this.user.transformClientbound(add));
        // The Java boss event keys the bar by a UUID; it is captured here so the tint and the
        // removal can be checked against the same bar.
        final ByteBuf bar = this.next(ClientboundPackets26_3.BOSS_EVENT);
        final UUID id = Types.UUID.read(bar);
        // Action 0 is followed by a title tag that is read only to skip it, then the progress
        // float.
        assertEquals(0, Types.VAR_INT.readPrimitive(bar));
        Types.TAG.read(bar);
        assertEquals(0.5F, bar.readFloat());
        // The two trailing Bedrock bytes, 6 and 2, come out as the Java packet's two varints with
        // the same values.
        assertEquals(List.of(6, 2), List.of(Types.VAR_INT.readPrimitive(bar), Types.VAR_INT.readPrimitive(bar)));
        // The bar is sent white with a separate tint entry pairing its UUID with 0x663399, rebecca
        // purple.
        assertEquals(List.of(new NativeBossBarTints.Bar(id, 0x663399)), NativeBossBarTints.TYPE.read(this.payload(NativeBossBarTints.CHANNEL)).bars());

        final ByteBuf remove = bedrock(ClientboundBedrockPackets.BOSS_EVENT);
        BedrockTypes.VAR_LONG.write(remove, 7L);
        BedrockTypes.VAR_LONG.write(remove, 0L); // player
        // Event type 2 is followed by eight zero bytes that only fill the bar's fields.
        remove.writeByte(2).writeZero(2 + 4 + 2); // the bar's fields
        assertFalse(this.user.transformClientbound(remove));
        final ByteBuf removed = this.next(ClientboundPackets26_3.BOSS_EVENT);
        // Removal uses the same UUID with Java action 1.
        assertEquals(List.of(id, 1), List.of(Types.UUID.read(removed), Types.VAR_INT.readPrimitive(removed)));
        // Once the bar is gone, the next tints payload has an empty list.
        assertTrue(NativeBossBarTints.TYPE.read(this.payload(NativeBossBarTints.CHANNEL)).bars().isEmpty());
    }

    @Test
    void theDeathMessageOpensTheDeathScreenWithItsExactSource() {
        final ByteBuf death = bedrock(ClientboundBedrockPackets.DEATH_INFO);
        BedrockTypes.STRING.write(death, "death.attack.mob");
        // Two parameters follow the key. The leading % on the second parameter makes it resolve
        // through the lang file, so it becomes Zombie.
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(death, 2);
        BedrockTypes.STRING.write(death, "Steve");
        BedrockTypes.STRING.write(death, "%entity.zombie.name");
        assertFalse(this.user.transformClientbound(death));
        // The death text carries the player's actor lifetime, then the message without the §c
        // code, then the message with it.
        assertEquals(new NativeDeathText(this.player.nativeActorSnapshot().lifetime(), "Steve was slain by Zombie", "Steve was slain by §cZombie"),
            NativeDeathText.TYPE.read(this.payload(NativeDeathText.CHANNEL)));
        // A combat-kill packet follows the death-text payload and carries 100, the player's third
        // constructor argument.
        assertEquals(100, Types.VAR_INT.readPrimitive(this.next(ClientboundPackets26_3.PLAYER_COMBAT_KILL)));
    }

    @Test
    void thePlayersDeathDataGivesItsLastDeathLocation() {
        final ByteBuf data = bedrock(ClientboundBedrockPackets.SET_ACTOR_DATA);
        // Actor data for runtime id 1 with three entries, each written as key id, data type
        // ordinal, then value.
        BedrockTypes.UNSIGNED_VAR_LONG.write(data, 1L);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(data, 3);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(data, ActorDataIds.PLAYER_LAST_DEATH_POS.getValue());
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(data, EntityDataTypesBedrock.BLOCK_POSITION.ordinal());
        BedrockTypes.BLOCK_POSITION.write(data, new BlockPosition(1, 2, 3));
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(data, ActorDataIds.PLAYER_LAST_DEATH_DIMENSION.getValue());
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(data, EntityDataTypesBedrock.INT.ordinal());
        // Dimension value 1 is what the assertion below expects to come out as
        // minecraft:the_nether.
        BedrockTypes.VAR_INT.write(data, 1);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(data, ActorDataIds.PLAYER_HAS_DIED.getValue());
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(data, EntityDataTypesBedrock.BYTE.ordinal());
        data.writeByte(1);
        // The two zero counts and the zero tick end the packet after the three entries.
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(data, 0);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(data, 0);
        BedrockTypes.UNSIGNED_VAR_LONG.write(data, 0L);
        assertFalse(this.user.transformClientbound(data));
        // Position (1, 2, 3) and dimension 1 combine into one global position in the nether.
        assertEquals(new GlobalBlockPosition("minecraft:the_nether", 1, 2, 3), LastDeathLocation.TYPE.read(this.payload(LastDeathLocation.CHANNEL)).position());
    }

    @Test
    void aDimensionChangeStartsTheWorldAnew() {
        // The chunk tracker starts in the overworld, so the change to 1 can be seen as a move to
        // NETHER.
        this.user.put(new ChunkTracker(this.user, Dimension.OVERWORLD));
        final ByteBuf change = bedrock(ClientboundBedrockPackets.CHANGE_DIMENSION);
        BedrockTypes.VAR_INT.write(change, 1);
        BedrockTypes.POSITION_3F.write(change, new Position3f(8F, 70F, 8F));
        // Two false flags end the change-dimension packet after the position.
        change.writeBoolean(false).writeBoolean(false);
        assertFalse(this.user.transformClientbound(change));
        assertEquals(Dimension.NETHER, this.user.get(ChunkTracker.class).getDimension());
        assertEquals(new Position3f(8F, 70F, 8F), this.player.position());
        // The same change also sends a primitive-shapes message with its clear flag set.
        assertTrue(PrimitiveShapesMessage.TYPE.read(this.payload("viabedrock:primitive_shapes_v1")).clear());
    }

    /**
     * Reads the next packet, requires it to be a custom payload on the given channel, and returns
     * it with the reader placed at the message body.
     */
    private ByteBuf payload(final String channel) {
        final ByteBuf packet = this.next(ClientboundPackets26_3.CUSTOM_PAYLOAD);
        assertEquals(channel, Types.STRING.read(packet));
        return packet;
    }

    private ByteBuf next(final ClientboundPackets26_3 type) {
        // If the channel is empty readInbound returns null and the read below throws, so a missing
        // packet fails the test there.
        final ByteBuf packet = this.channel.readInbound();
        assertEquals(type.getId(), Types.VAR_INT.readPrimitive(packet));
        return packet;
    }

}
