/*
 * Follows one tracked wolf from its ADD_ACTOR through data changes, property updates, hitboxes,
 * animations, moves and removal. Each test checks the messages the translator sends the client mod
 * on the channels registered in spawn. spawn must run first: the local player is tracked, then the
 * channels are registered, then the wolf is added. This order is why the payload reads often skip
 * the player's snapshot or the spawn-time message before reaching the one under test.
 * session.payload reads inbound packets in order and discards everything up to the first match, so
 * repeated reads walk forward through the output.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.draberia.viabedrock.api.model.ActorSpatialCommand;
import net.draberia.viabedrock.api.model.HoveredActor;
import net.draberia.viabedrock.api.model.NativeActorBoundsMessage;
import net.draberia.viabedrock.api.model.NativeActorHitboxes;
import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.api.model.NativeActorPickingMessage;
import net.draberia.viabedrock.api.model.NativeAnimationMessage;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.TranslatorSession;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorDataIds;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static net.draberia.viabedrock.protocol.TranslatorSession.packet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The actor messages the translator sends the client mod when the server adds, changes, moves and
 * animates actors, and the hovered actor the client reports back.
 */
class ActorMessagesTest {

    /**
     * JUnit's default new instance per test method gives each test a fresh session.
     */
    private final TranslatorSession session = new TranslatorSession();
    /**
     * Set by spawn from the tracker after the ADD_ACTOR packet is handled.
     */
    private Entity wolf;

    @BeforeEach
    void spawn() {
        final EntityTracker tracker = this.session.user.get(EntityTracker.class);
        // The local player is tracked and marked as spawned before the channels are registered, so
        // registering sends its snapshot first.
        tracker.addEntity(new ClientPlayerEntity(this.session.user, 100L, 100L, tracker.getNextJavaEntityId(), UUID.randomUUID())).setInitiallySpawned();
        // REMAINING_BYTES writes the NUL-joined names with no length prefix, just as a client's
        // register payload lays them out.
        final ByteBuf register = TranslatorSession.serverbound("minecraft:register", Types.REMAINING_BYTES, String.join("\0",
            NativeActorMessage.DATA_CHANNEL, NativeActorBoundsMessage.CHANNEL, NativeAnimationMessage.CHANNEL, ActorSpatialCommand.CHANNEL, NativeActorPickingMessage.CHANNEL).getBytes(StandardCharsets.UTF_8));
        this.session.user.transformServerbound(register);
        final ByteBuf add = packet(ClientboundBedrockPackets.ADD_ACTOR.getId());
        // The wolf's unique id is 5 and its runtime id is 7; later packets address it by 7, and
        // the tracker finds it by 5.
        BedrockTypes.VAR_LONG.write(add, 5L);
        BedrockTypes.UNSIGNED_VAR_LONG.write(add, 7L);
        BedrockTypes.STRING.write(add, "minecraft:wolf");
        // The first three floats are the position; x and z stay at 10 through the delta move, and
        // y 64 is the base for the picking proxy's height.
        for (final float value : new float[]{10F, 64F, 10F, 0F, 0F, 0F, 0F, 90F, 90F, 90F}) add.writeFloatLE(value);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(add, 0); // attributes
        // Each entry is an id, a type code and a value. The byte -2 later reads as color 254, and
        // the float 0.9 becomes the bounds' first value.
        actorData(add, new Data(ActorDataIds.STRUCTURAL_INTEGRITY, 2, buf -> BedrockTypes.VAR_INT.write(buf, 3)), new Data(ActorDataIds.COLOR_INDEX, 0, buf -> buf.writeByte(-2)),
            new Data(ActorDataIds.RESERVED_053, 3, buf -> buf.writeFloatLE(0.9F)));
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(add, 0); // int properties
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(add, 0); // float properties
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(add, 0); // links
        assertFalse(this.session.user.transformClientbound(add));
        // The tracker is keyed by the unique id here, not the runtime id 7.
        this.wolf = tracker.getEntityByUid(5L);
    }

    @Test
    void addedActorStateCarriesItsDataAndRemovalEndsIt() {
        // The client's own player was shown when the client began to listen.
        assertTrue(((NativeActorMessage.Snapshot) this.session.payload(NativeActorMessage.DATA_CHANNEL, NativeActorMessage.DATA_TYPE)).localPlayer());
        // The second snapshot on the channel is the wolf's own.
        final NativeActorMessage.Snapshot snapshot = (NativeActorMessage.Snapshot) this.session.payload(NativeActorMessage.DATA_CHANNEL, NativeActorMessage.DATA_TYPE);
        assertEquals(List.of(this.wolf.javaUuid(), 7L, 5L), List.of(snapshot.uuid(), snapshot.runtimeId(), snapshot.uniqueId()));
        assertEquals(3, snapshot.integerMetadata().get(ActorDataIds.STRUCTURAL_INTEGRITY));
        // The color byte -2 is read unsigned as 254.
        assertEquals(new NativeActorMessage.Colors(254, 0), snapshot.colors());
        assertEquals(0.9F, snapshot.numericMetadata().get(ActorDataIds.RESERVED_053));

        final ByteBuf remove = packet(ClientboundBedrockPackets.REMOVE_ACTOR.getId());
        BedrockTypes.VAR_LONG.write(remove, 5L);
        assertFalse(this.session.user.transformClientbound(remove));
        // The removal carries the same lifetime as the snapshot, so the client can match it to the
        // actor state it holds.
        assertEquals(new NativeActorMessage.Remove(this.wolf.javaUuid(), snapshot.lifetime(), false), this.session.payload(NativeActorMessage.DATA_CHANNEL, NativeActorMessage.DATA_TYPE));
    }

    @Test
    void changedPropertiesReachTheActorStateWithTheirUpdate() {
        // The property definition must be synced for the wolf's type before any SET_ACTOR_DATA can
        // name a property by index.
        final CompoundTag definition = new CompoundTag();
        definition.putString("type", "minecraft:wolf");
        final CompoundTag angry = new CompoundTag();
        angry.putString("name", "test:angry");
        angry.putInt("type", 2); // boolean
        definition.put("properties", new ListTag<>(List.of(angry)));
        final ByteBuf sync = packet(ClientboundBedrockPackets.SYNC_ACTOR_PROPERTY.getId());
        BedrockTypes.NETWORK_TAG.write(sync, definition);
        assertFalse(this.session.user.transformClientbound(sync));

        final ByteBuf setData = packet(ClientboundBedrockPackets.SET_ACTOR_DATA.getId());
        BedrockTypes.UNSIGNED_VAR_LONG.write(setData, 7L);
        actorData(setData);
        // One int property follows, at index 0 with value 1; because the property is boolean, the
        // 1 appears as true.
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(setData, 1); // int properties
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(setData, 0);
        BedrockTypes.VAR_INT.write(setData, 1);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(setData, 0); // float properties
        BedrockTypes.UNSIGNED_VAR_LONG.write(setData, 0L); // tick
        this.session.user.transformClientbound(setData);
        this.session.payload(NativeActorMessage.DATA_CHANNEL, NativeActorMessage.DATA_TYPE); // the player
        this.session.payload(NativeActorMessage.DATA_CHANNEL, NativeActorMessage.DATA_TYPE); // the wolf's spawn
        // The third snapshot is the one from the data update, and it names the property instead of
        // giving its index.
        assertEquals(Map.of("test:angry", true), ((NativeActorMessage.Snapshot) this.session.payload(NativeActorMessage.DATA_CHANNEL, NativeActorMessage.DATA_TYPE)).properties());
    }

    @Test
    void boundsFollowTheActorData() {
        // At spawn only the 0.9 from RESERVED_053 is known, so the second value is null.
        assertEquals(new NativeActorBoundsMessage(this.wolf.javaUuid(), this.wolf.lifetime(), 0.9F, null), this.session.payload(NativeActorBoundsMessage.CHANNEL, NativeActorBoundsMessage.TYPE));
        final ByteBuf setData = packet(ClientboundBedrockPackets.SET_ACTOR_DATA.getId());
        BedrockTypes.UNSIGNED_VAR_LONG.write(setData, 7L);
        actorData(setData, new Data(ActorDataIds.RESERVED_054, 3, buf -> buf.writeFloatLE(1.8F)));
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(setData, 0);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(setData, 0);
        BedrockTypes.UNSIGNED_VAR_LONG.write(setData, 0L); // tick
        this.session.user.transformClientbound(setData);
        // RESERVED_054 fills in the second value while the first keeps its 0.9.
        assertEquals(new NativeActorBoundsMessage(this.wolf.javaUuid(), this.wolf.lifetime(), 0.9F, 1.8F), this.session.payload(NativeActorBoundsMessage.CHANNEL, NativeActorBoundsMessage.TYPE));
    }

    @Test
    void hitboxesArePickedThroughProxiesThatLeaveWithTheActor() {
        // The box spans -0.5 to 0.5 on x and z and 0 to 1 on y, with its pivot at half height.
        final CompoundTag box = new CompoundTag();
        for (final String axis : new String[]{"X", "Y", "Z"}) {
            box.putFloat("Min" + axis, axis.equals("Y") ? 0F : -0.5F);
            box.putFloat("Max" + axis, axis.equals("Y") ? 1F : 0.5F);
            box.putFloat("Pivot" + axis, axis.equals("Y") ? 0.5F : 0F);
        }
        final CompoundTag hitboxes = new CompoundTag();
        hitboxes.put("Hitboxes", new ListTag<>(List.of(box)));
        final ByteBuf setData = packet(ClientboundBedrockPackets.SET_ACTOR_DATA.getId());
        BedrockTypes.UNSIGNED_VAR_LONG.write(setData, 7L);
        actorData(setData, new Data(ActorDataIds.HITBOX, 5, buf -> BedrockTypes.NETWORK_TAG.write(buf, hitboxes)));
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(setData, 0);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(setData, 0);
        BedrockTypes.UNSIGNED_VAR_LONG.write(setData, 0L); // tick
        this.session.user.transformClientbound(setData);

        final NativeActorPickingMessage.Snapshot picking = (NativeActorPickingMessage.Snapshot) this.session.payload(NativeActorPickingMessage.CHANNEL, NativeActorPickingMessage.TYPE);
        final NativeActorPickingMessage.Part part = picking.parts().getFirst();
        assertEquals(List.of(this.wolf.javaUuid(), NativeActorHitboxes.PICK_PADDING), List.of(picking.owner(), picking.reachPadding()));
        // The box, 1 wide and 1 tall, is picked as 1.2 in each measure, so it grows 0.2 past each
        // measure.
        assertEquals(List.of(1.2F, 1.2F, 1.2F), List.of(part.widthX(), part.widthZ(), part.height()));
        final Entity.PickingProxy proxy = this.wolf.pickingProxies().getFirst();
        assertEquals(part.proxy(), proxy.javaUuid());
        // The proxy is picked for the actor, and stands with its bottom at the padded box's.
        assertEquals(this.wolf, this.session.user.get(EntityTracker.class).getEntityByJid(proxy.javaId()));
        // The wolf stands at y 64, and the box bottom at 0 moves down to 63.9, which is half of
        // the 0.2 growth.
        assertEquals(63.9F, proxy.box().interactionPosition(this.wolf.javaPosition()).y(), 1E-5F);

        final ByteBuf remove = packet(ClientboundBedrockPackets.REMOVE_ACTOR.getId());
        BedrockTypes.VAR_LONG.write(remove, 5L);
        this.session.user.transformClientbound(remove);
        ByteBuf removed;
        // Other Java packets that the removal produces are released and skipped until
        // REMOVE_ENTITIES arrives.
        while (Types.VAR_INT.readPrimitive(removed = this.session.channel.readInbound()) != ClientboundPackets26_3.REMOVE_ENTITIES.getId()) {
            removed.release();
        }
        // One packet removes both the wolf and its proxy, with the wolf listed first.
        assertEquals(List.of(this.wolf.javaId(), proxy.javaId()), Arrays.stream(Types.VAR_INT_ARRAY_PRIMITIVE.read(removed)).boxed().toList());
        // The picking state ends with the same lifetime that the wolf had.
        assertEquals(new NativeActorPickingMessage.Remove(this.wolf.javaUuid(), this.wolf.lifetime()), this.session.payload(NativeActorPickingMessage.CHANNEL, NativeActorPickingMessage.TYPE));
    }

    @Test
    void animateEntityCommandsTheActorsController() {
        final ByteBuf animate = packet(ClientboundBedrockPackets.ANIMATE_ENTITY.getId());
        // The body is the animation, the next state and the stop expression, then the Molang
        // version, the controller and a float that the message carries as 0.25.
        for (final String text : new String[]{"animation.wolf.dance", "default", "query.any_animation_finished"}) BedrockTypes.STRING.write(animate, text);
        animate.writeIntLE(0); // Molang version
        BedrockTypes.STRING.write(animate, "controller.animation.wolf.move");
        animate.writeFloatLE(0.25F);
        // The two runtime ids are 99, which no tracked actor has, and then the wolf's 7.
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(animate, 2);
        BedrockTypes.UNSIGNED_VAR_LONG.write(animate, 99L); // unknown actor
        BedrockTypes.UNSIGNED_VAR_LONG.write(animate, 7L);
        assertFalse(this.session.user.transformClientbound(animate));
        // The first message read is the wolf's, so the unknown id 99 produced none ahead of it.
        assertEquals(new NativeAnimationMessage(this.wolf.javaUuid(), this.wolf.lifetime(), "controller.animation.wolf.move", "animation.wolf.dance", "default",
            "query.any_animation_finished", 0.25F), this.session.payload(NativeAnimationMessage.CHANNEL, NativeAnimationMessage.TYPE));
    }

    @Test
    void deltaMoveKeepsTheUnsentAxesAndTellsTheClientThePosition() {
        // Discards the spatial command that was sent at spawn, so the next one read comes from the
        // move.
        this.session.payload(ActorSpatialCommand.CHANNEL, ActorSpatialCommand.TYPE);
        final ByteBuf move = packet(ClientboundBedrockPackets.MOVE_ACTOR_DELTA.getId());
        BedrockTypes.UNSIGNED_VAR_LONG.write(move, 7L);
        move.writeShortLE(0x02 | 0x10); // y and yaw
        move.writeFloatLE(70F);
        move.writeByte(64);
        // The Bedrock move is consumed; the Java sync packet and the spatial command are sent in
        // its place.
        assertFalse(this.session.user.transformClientbound(move));
        final ByteBuf sync = this.session.channel.readInbound();
        assertEquals(ClientboundPackets26_3.ENTITY_POSITION_SYNC.getId(), Types.VAR_INT.readPrimitive(sync));
        assertEquals(this.wolf.javaId(), Types.VAR_INT.readPrimitive(sync));
        // The bytes skipped here and the VAR_INT below are not checked.
        sync.skipBytes(2);
        // Only y was sent, so it becomes 70 while x and z keep the spawn's 10.
        assertEquals(List.of(10D, 70D, 10D), List.of(sync.readDouble(), sync.readDouble(), sync.readDouble()));
        Types.VAR_INT.readPrimitive(sync);
        assertEquals(List.of(90F, 0F), List.of(sync.readFloat(), sync.readFloat()));
        // The command carries the merged position (10, 70, 10) together with the wolf's Java id,
        // UUID and lifetime.
        assertEquals(new ActorSpatialCommand(this.wolf.javaId(), this.wolf.javaUuid(), this.wolf.lifetime(), new Position3f(10F, 70F, 10F), 0F),
            this.session.payload(ActorSpatialCommand.CHANNEL, ActorSpatialCommand.TYPE));
    }

    @Test
    void hoveredActorIsReportedToTheServerAndNoneClearsIt() {
        // Two cases run in order: a hover over the wolf at a hit point, then NONE, which clears
        // the hover.
        for (final HoveredActor hovered : new HoveredActor[]{new HoveredActor(this.wolf.javaId(), 0.5F, 1F, 0F), HoveredActor.NONE}) {
            this.session.user.transformServerbound(TranslatorSession.serverbound(HoveredActor.CHANNEL, HoveredActor.TYPE, hovered));
            final ByteBuf interact = this.session.channel.readOutbound();
            assertEquals(ServerboundBedrockPackets.INTERACT.getId(), Types.VAR_INT.readPrimitive(interact));
            assertEquals(4, interact.readUnsignedByte());
            // The wolf is reported by its runtime id 7; NONE sends 0 instead.
            assertEquals(hovered == HoveredActor.NONE ? 0L : 7L, BedrockTypes.UNSIGNED_VAR_LONG.read(interact));
            // NONE sends the zero position, while the wolf hover sends the hit point it was given.
            assertEquals(hovered == HoveredActor.NONE ? Position3f.ZERO : new Position3f(0.5F, 1F, 0F), BedrockTypes.OPTIONAL_POSITION_3F.read(interact));
        }
        // Each hover produces exactly one Interact packet, and nothing more is queued.
        assertNull(this.session.channel.readOutbound());
    }

    /**
     * Writes the entry count and then each entry as id, type code and value; called with no
     * entries it writes only a count of 0.
     */
    private static void actorData(final ByteBuf packet, final Data... entries) {
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(packet, entries.length);
        for (final Data entry : entries) {
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(packet, entry.id().getValue());
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(packet, entry.type());
            entry.value().accept(packet);
        }
    }

    /**
     * An actor data entry: its id, Bedrock value type and value.
     */
    private record Data(ActorDataIds id, int type, Consumer<ByteBuf> value) {
    }

}
