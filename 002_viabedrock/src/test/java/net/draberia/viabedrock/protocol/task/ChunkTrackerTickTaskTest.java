/*
 * Tests that ChunkTrackerTickTask hands a chunk kept ahead of the center to the translator once
 * the load range covers it, and that a tick which fails closes the connection with a disconnect
 * reason. Each test builds a fresh TranslatorSession, stores a ChunkTracker for the overworld on
 * its user with a load range of (0, 0, 2), and reads back the packets the session's embedded
 * channel sends.
 */
package net.draberia.viabedrock.protocol.task;

import com.viaversion.viaversion.api.Via;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;

import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.TranslatorSession;
import net.draberia.viabedrock.protocol.data.enums.Dimension;
import net.draberia.viabedrock.protocol.storage.ChunkTracker;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class ChunkTrackerTickTaskTest {

    private EmbeddedChannel channel;
    private UserConnection user;
    private ChunkTracker chunks;

    @BeforeEach
    void connect() {
        final TranslatorSession session = new TranslatorSession();
        this.channel = session.channel;
        this.user = session.user;
        this.chunks = new ChunkTracker(this.user, Dimension.OVERWORLD);
        this.user.put(this.chunks);
        this.chunks.setLoadRange(0, 0, 2);
    }

    @AfterEach
    void disconnect() {
        Via.getManager().getConnectionManager().onDisconnect(this.user);
    }

    /**
     * The task is given no user, so the user is registered with Via's connection manager only
     * while it runs. The pending tasks on the embedded channel are then run so that anything the
     * tick queued there becomes readable.
     */
    private void tick() {
        Via.getManager().getConnectionManager().onConnect(this.user);
        new ChunkTrackerTickTask().run();
        Via.getManager().getConnectionManager().onDisconnect(this.user);
        this.channel.runPendingTasks();
    }

    @Test
    void aChunkKeptAheadOfTheCenterIsHandedOnOnceTheRangeReachesIt() {
        this.tick();
        final byte[] chunk = {58, 10, 10, 0, -1, -1, -1, -1, 15, 0, 0}; // LEVEL_CHUNK of column 5 5, its sections on request
        this.chunks.keepAheadOfCenter(5, 5, chunk);

        // The range has not moved since, so the chunk stays kept.
        this.tick();
        assertNull(this.channel.readOutbound());

        // Moving the range to (4, 4, 2) is what brings column 5 5 within reach on the next tick.
        this.chunks.setLoadRange(4, 4, 2);
        this.tick();
        // The translator reads it now and asks the server for its sections.
        final ByteBuf request = this.channel.readOutbound();
        // The first VarInt of an outbound packet is its id.
        assertEquals(ServerboundBedrockPackets.SUB_CHUNK_REQUEST.getId(), Types.VAR_INT.readPrimitive(request));
    }

    @Test
    void aFailingTickDisconnectsWithTheReason() {
        this.chunks.setLoadRange(4, 4, 2);
        // Empty chunk bytes inside the current range make this very tick try to read them and
        // fail.
        this.chunks.keepAheadOfCenter(5, 5, new byte[0]);

        this.tick();
        final ByteBuf disconnect = this.channel.readInbound();
        assertNotNull(disconnect);
        assertFalse(this.channel.isOpen());
        // Skips the packet id VarInt, then reads the reason as an NBT tag whose value is the plain
        // message.
        Types.VAR_INT.readPrimitive(disconnect);
        assertEquals("Error ticking chunk tracker. See console for details.", Types.TAG.read(disconnect).getValue());
    }

}
