/*
 * Tests the rules the native messages rest on. These include a skin split into fragments and
 * reassembled only in order, the custom music queue, and actor state tied to one lifetime. It also
 * round-trips messages that have null parts. The write helper returns a written buffer unread, for
 * the caller's Type to read. The snapshot helper builds a pig snapshot with the given lifetime,
 * flags and unique id.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorFlags;
import net.draberia.viabedrock.protocol.model.SkinData;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules the messages between the client and the translator rest on.
 */
class NativeMessageRulesTest {

    @Test
    void aSkinSplitIntoFragmentsIsAssembledBackOnlyInOrder() {
        // One half-transparent pixel in a 128x128 image is checked after reassembly, showing that
        // the pixel data, alpha included, survives the split.
        final BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(100, 120, 0x80FF2040);
        final SkinData skin = new SkinData("Custom", "{}", image, List.of(), null, "", "1.0.0", "", false, false, false, true,
            "", "Custom#1", "wide", "#0", List.of(), List.of(), false, "playfab", "");
        final UUID player = UUID.randomUUID();
        final List<NativeSkinFragment> fragments = new ArrayList<>();
        // encode serialises the skin, and split cuts the bytes into changes. Each change becomes a
        // fragment written and read back through NativeSkinFragment.TYPE. For this skin that makes
        // three fragments, in order.
        NativeSkinChange.split(UUID.randomUUID(), NativeSkinFragment.encode(skin), change -> fragments.add(
            NativeSkinFragment.TYPE.read(write(NativeSkinFragment.TYPE, new NativeSkinFragment(player, false, change.request(), change.totalLength(), change.offset(), change.data())))));
        assertEquals(3, fragments.size());

        final NativeSkinAssembler assembler = new NativeSkinAssembler();
        // accept returns null until the last fragment completes the skin.
        assertNull(assembler.accept(fragments.get(0)));
        // A fragment that skips ahead drops the partial skin, so its successor is refused too.
        assertThrows(IllegalArgumentException.class, () -> assembler.accept(fragments.get(2)));
        assertThrows(IllegalArgumentException.class, () -> assembler.accept(fragments.get(1)));

        // After the failure, a fresh run from fragment 0 is accepted again in order, and only the
        // third fragment returns the skin.
        assertNull(assembler.accept(fragments.get(0)));
        assertNull(assembler.accept(fragments.get(1)));
        final SkinData assembled = assembler.accept(fragments.get(2));
        // The pixel and the full skin id come back from the assembled skin.
        assertEquals(0x80FF2040, assembled.skinData().getRGB(100, 120));
        assertEquals("Custom#1", assembled.fullSkinId());
    }

    @Test
    void customMusicWaitsForPlayingMusicAndAdvancesItsQueue() {
        final CustomMusic.Queue queue = new CustomMusic.Queue();
        final CustomMusic.Track first = new CustomMusic.Track("record.cat", 1F, 2F, false);
        final CustomMusic.Track second = new CustomMusic.Track("record.blocks", 0.5F, 0F, true);
        // PLAY with music already playing (second argument true) first fades out, then starts.
        // Both use the track's 2F rather than the command's zeros.
        assertEquals(List.of(new CustomMusic.FadeOut(2F), new CustomMusic.Start(first, 2F)),
            queue.accept(new CustomMusic.Command(CustomMusic.Action.PLAY, first, 0F, 0F), true));
        // QUEUE yields nothing now. The queued track starts only when finished() is called, with
        // its own 0F.
        assertEquals(List.of(), queue.accept(new CustomMusic.Command(CustomMusic.Action.QUEUE, second, 0F, 0F), true));
        assertEquals(List.of(new CustomMusic.Start(second, 0F)), queue.finished());
        // STOP fades out over the command's 1F and leaves no current track.
        assertEquals(List.of(new CustomMusic.FadeOut(1F)), queue.accept(new CustomMusic.Command(CustomMusic.Action.STOP, null, 1F, 0F), true));
        assertEquals(null, queue.current());
    }

    @Test
    void actorStateBelongsToOneLifetime() {
        final NativeActorStates actors = new NativeActorStates();
        final UUID uuid = UUID.randomUUID();
        final UUID first = UUID.randomUUID();
        // A snapshot with unique id 3 and the BLOCKING flag comes first, followed by two
        // animations on the same controller.
        actors.apply(snapshot(uuid, first, 3L, Set.of(ActorFlags.BLOCKING)), null);
        actors.apply(new NativeAnimationMessage(uuid, first, "controller.animation.wave", "animation.wave", "default", "query.any_animation_finished", 0F), null);
        actors.apply(new NativeAnimationMessage(uuid, first, "controller.animation.wave", "animation.bow", "default", "query.any_animation_finished", 0.5F), null);
        final Map<String, NativeAnimationControllers.State> states = actors.animations(uuid).snapshot().controllers().get("controller.animation.wave");
        // The animation applied later gets the higher selection value.
        assertTrue(states.get("animation.bow").selection() > states.get("animation.wave").selection());
        // The unique id lookup uses the helper's last argument, 3, not the uniqueId + 100 value.
        assertEquals(uuid, actors.uuidByUniqueId(3L));
        actors.tick();
        actors.tick();
        // After two ticks with the blocking flag set, shieldBlockingBob with 0.5 yields 0.3.
        assertEquals(0.3F, actors.shieldBlockingBob(uuid, 0.5F), 1.0E-6F);

        // A Remove of another lifetime is ignored; a snapshot of a new lifetime drops the old commands.
        actors.apply(new NativeActorMessage.Remove(uuid, UUID.randomUUID(), false), null);
        // The lifetime is still the first one after a Remove for a different lifetime.
        assertEquals(first, actors.get(uuid).lifetime());
        actors.apply(snapshot(uuid, UUID.randomUUID(), 4L, Set.of()), null);
        // The snapshot with the new lifetime clears the old animations and the old unique-id
        // mapping to the uuid.
        assertNull(actors.animations(uuid));
        assertNull(actors.uuidByUniqueId(3L));
    }

    @Test
    void messagesWithOptionalPartsReadBack() {
        // Each message has one null part, which must come back as null for the equality to hold.
        final NativeProjectileOwnerMessage owner = new NativeProjectileOwnerMessage.SetOwner(UUID.randomUUID(), 12, null);
        assertEquals(owner, NativeProjectileOwnerMessage.TYPE.read(write(NativeProjectileOwnerMessage.TYPE, owner)));
        final NativeNpcDialogueMessage close = new NativeNpcDialogueMessage(1, "viabedrock:npc/3", null);
        assertEquals(close, NativeNpcDialogueMessage.TYPE.read(write(NativeNpcDialogueMessage.TYPE, close)));
        final NativeActorBoundsMessage bounds = new NativeActorBoundsMessage(UUID.randomUUID(), UUID.randomUUID(), null, 1.8F);
        assertEquals(bounds, NativeActorBoundsMessage.TYPE.read(write(NativeActorBoundsMessage.TYPE, bounds)));
        final NativeActorPickingMessage picking = new NativeActorPickingMessage.Snapshot(UUID.randomUUID(), UUID.randomUUID(),
            List.of(new NativeActorPickingMessage.Part(UUID.randomUUID(), 1F, 2F, 3F)), 0.5F);
        assertEquals(picking, NativeActorPickingMessage.TYPE.read(write(NativeActorPickingMessage.TYPE, picking)));
    }

    private static NativeActorMessage.Snapshot snapshot(final UUID uuid, final UUID lifetime, final long uniqueId, final Set<ActorFlags> flags) {
        // uniqueId goes in the last argument, and the fourth field gets uniqueId + 100. A lookup
        // by unique id that succeeds therefore shows which field is indexed.
        return new NativeActorMessage.Snapshot(uuid, lifetime, false, uniqueId + 100, "minecraft:pig", "", 1F, flags, 0, 0, null, Map.of(), uniqueId);
    }

    /**
     * Returns the written buffer without reading or releasing it, ready for the caller's read.
     */
    private static <T> ByteBuf write(final Type<T> type, final T value) {
        final ByteBuf buffer = Unpooled.buffer();
        type.write(buffer, value);
        return buffer;
    }
}
