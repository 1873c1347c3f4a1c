/*
 * Turns a Bedrock bell block entity update into a Java block-event packet that makes the client
 * play the bell ring. sendRing asks ringDirection whether the update starts a new ring, judged by
 * the previous and current NBT. It then checks that the Java block tracked at that position is a
 * bell before writing the position, event byte, direction byte and block id. Nothing is stored
 * here; the caller supplies the previous block entity.
 */
package net.draberia.viabedrock.protocol.rewriter.blockentity;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.NumberTag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import net.draberia.viabedrock.api.chunk.BedrockBlockEntity;
import net.draberia.viabedrock.api.model.BlockState;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.data.enums.Direction;
import net.draberia.viabedrock.protocol.storage.ChunkTracker;

public final class BellBlockEntityRewriter {

    /**
     * Action byte of the block event; the following byte carries the ring direction.
     */
    private static final int JAVA_RING_EVENT = 1;

    private BellBlockEntityRewriter() {
    }

    public static void sendRing(final UserConnection user, final BedrockBlockEntity previous, final BedrockBlockEntity bell) {
        // Block entities whose id is not Bell are ignored, so any updated block entity may be
        // passed in.
        if (!"Bell".equals(bell.tag().getString("id"))) return;
        // A null previous entity means no earlier state is known, so any ringing tag counts as a
        // new ring.
        final Direction direction = ringDirection(previous == null ? null : previous.tag(), bell.tag());
        if (direction == null) return;

        // The Java state the chunk tracker holds for this position is mapped back through the
        // inverse state table; a missing entry or a block other than a bell drops the event.
        final BlockState javaState = BedrockProtocol.MAPPINGS.getJavaBlockStates().inverse().get(user.get(ChunkTracker.class).getJavaBlockState(bell.position()));
        if (javaState == null || !javaState.identifier().equals("bell")) return;

        final PacketWrapper event = PacketWrapper.create(ClientboundPackets26_3.BLOCK_EVENT, user);
        event.write(Types.BLOCK_POSITION1_14, bell.position());
        event.write(Types.UNSIGNED_BYTE, (short) JAVA_RING_EVENT);
        event.write(Types.UNSIGNED_BYTE, (short) direction.verticalId());
        // The last field is the Java block registry id, resolved from the state's namespaced
        // identifier.
        event.write(Types.VAR_INT, BedrockProtocol.MAPPINGS.getJavaBlocks().get(javaState.namespacedIdentifier()));
        event.send(BedrockProtocol.class);
    }

    /**
     * Example: previous Ringing=1 Ticks=3 and current Ringing=1 Ticks=5 is a ring in progress and
     * returns null, while current Ticks=0 counts as a new ring. A missing or non-numeric Direction
     * also returns null.
     */
    static Direction ringDirection(final CompoundTag previous, final CompoundTag current) {
        if (!ringing(current)) return null;
        // A ring that is still in progress does not trigger a new event
        if (previous != null && ringing(previous) && ticks(current) >= ticks(previous)) return null;

        return current.get("Direction") instanceof NumberTag direction ? Direction.getFromHorizontalId(direction.asInt()) : null;
    }

    private static boolean ringing(final CompoundTag tag) {
        return tag.get("Ringing") instanceof NumberTag ringing && ringing.asByte() != 0;
    }

    private static int ticks(final CompoundTag tag) {
        // A missing or non-numeric Ticks counts as 0.
        return tag.get("Ticks") instanceof NumberTag ticks ? ticks.asInt() : 0;
    }

}
